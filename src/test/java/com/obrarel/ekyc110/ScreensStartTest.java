/*
 * Runs one parameterized test per screen, named by its class. Each test builds the screen's Intent
 * from the row's extras, creates the activity, and checks its root view and first prompt before
 * any later lifecycle step. It then takes the activity through start, postCreate, resume and
 * visible and checks it didn't finish at once. For rows with a child, it also checks that the
 * screen started that child for a result with the right ID_TYPE. setUp gives every test its own
 * service, SDK init, permissions, enabled NFC, and the face and video the preview screens read;
 * tearDown undoes them.
 */
package com.obrarel.ekyc110;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.TextView;

import com.lanrovio.prepaid.redone_prepaid_app.MainActivity;
import com.obrarel.ekyc110.ekyc.Ekyc;
import com.obrarel.ekyc110.ekyc.PassportNFCEkyc;
import com.obrarel.ekyc110.faceliveness.FaceLiveness;
import com.obrarel.ekyc110.faceliveness.FaceLivenessDisplay;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatching;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAuto;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingHMS;
import com.obrarel.ekyc110.facetrack.FaceMatch;
import com.obrarel.ekyc110.facetrack.FaceMatchDisplay;
import com.obrarel.ekyc110.hologram.Hologram;
import com.obrarel.ekyc110.nfc.PassportNFC;
import com.obrarel.ekyc110.ocr.MyKadOcr;
import com.obrarel.ekyc110.ocr.PassportOcr;
import com.otaliastudios.cameraview.VideoResult;

import core.EkycSdk;
import ekyc.R;
import ekycservice.EkycService;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Every screen starts from an Intent with the extras it reads (SDK initialised against the
 * service stand-in, permissions granted), its layout is set and its first prompt shows its text.
 * Screens that go straight on to another screen are checked for the Intent they start.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensStartTest {

    /** screen, extras (key, value...), root view id, prompt view id (in the screen or its dialog; 0: the title, -1: none), prompt text, child started. */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Extras are flat key/value pairs, e.g. the Ekyc row gives COUNTRY_CODE=MYS and
        // ID_TYPE=ID. Where promptId is -1 the prompt text is 0 and never read, and MainActivity's
        // root id is 0 because its check uses the engine.
        return Arrays.asList(new Object[][] {
            {MainActivity.class, new String[0], 0, -1, 0, null},
            {Ekyc.class, new String[] {"COUNTRY_CODE", "MYS", "ID_TYPE", "ID"}, R.id.ekyc_view, -1, 0, MyKadOcr.class},
            {PassportNFCEkyc.class, new String[0], R.id.nfc_ekyc_root_view, R.id.new_ekyc_button, R.string.scan_passport_button, PassportOcr.class},
            {MyKadOcr.class, new String[] {"ID_TYPE", "mykad"}, R.id.container, R.id.status_text, R.string.scan_mykad_front, null},
            {PassportOcr.class, new String[] {"ID_TYPE", "passport"}, R.id.container, R.id.status_text, R.string.scan_passport, null},
            {FaceLiveness.class, new String[] {"CAMERA_FACING", "FRONT"}, R.id.content_view, R.id.status_text, R.string.place_face_in_frame, null},
            {FaceLivenessMatching.class, new String[] {"CAMERA_FACING", "FRONT"}, R.id.cameraBaseView, R.id.instructionText, R.string.ekyc_message_prompt, null},
            {FaceLivenessMatchingAuto.class, new String[] {"CAMERA_FACING", "FRONT"}, R.id.root_view, R.id.message_text, R.string.look_straight, null},
            {FaceLivenessMatchingHMS.class, new String[] {"CAMERA_FACING", "FRONT"}, R.id.root_view, R.id.instruction_text, R.string.default_prompt, null},
            {FaceLivenessDisplay.class, new String[0], R.id.videoBaseView, 0, R.string.ekyc_title, null},
            {FaceMatch.class, new String[0], R.id.cameraBaseView, R.id.statusText, R.string.face_match_prompt, null},
            {FaceMatchDisplay.class, new String[0], R.id.imageBaseView, 0, R.string.ekyc_title, null},
            {Hologram.class, new String[0], R.id.root, R.id.record_button, R.string.record, null},
            {PassportNFC.class, new String[0], R.id.nfc_panel, R.id.start_button, R.string.scan_passport_button, PassportOcr.class},
        });
    }

    private final Class<? extends Activity> screen;
    private final String[] extras;
    private final int rootId;
    private final int promptId;
    private final int promptText;
    private final Class<?> child;
    /**
     * Started fresh in setUp and stopped in tearDown, so no test shares a server.
     */
    private EkycService service;

    /**
     * The runner calls this once per row, passing its six values in table order.
     */
    public ScreensStartTest(Class<? extends Activity> screen, String[] extras, int rootId, int promptId, int promptText, Class<?> child) {
        this.screen = screen;
        this.extras = extras;
        this.rootId = rootId;
        this.promptId = promptId;
        this.promptText = promptText;
        this.child = child;
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        service = new EkycService().start();
        // The SDK points at the service directly, with no relay, so requests aren't recorded here.
        EkycSdk.init(app, service.url(), service.apiKey());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A phone with NFC switched on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Hardware presence and an enabled default adapter are set too, so whichever of the three
        // checks a screen makes passes.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // What FaceMatch and the liveness screens hand to the two preview screens.
        EkycSdk.capturedFace = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        FaceLivenessDisplay.setVideoResult(new VideoResult(new File("stubs/camera/face.mp4"), false));
    }

    @After
    public void tearDown() {
        // Static state is reset so the next row's test starts without it.
        EkycSdk.capturedFace = null;
        FaceLivenessDisplay.setVideoResult(null);
        service.stop();
    }

    @Test
    public void startsWithItsLayoutAndFirstPrompt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Extras are read two at a time, key then value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // The prompt is read once created: from onResume on, camera frames replace it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
        Activity activity = controller.get();

        // MainActivity is a Flutter host with no layout root to find, so its engine is checked
        // instead.
        if (activity instanceof MainActivity) {
            // The Flutter host: the engine with the app's plugins is its content.
            assertNotNull(((MainActivity) activity).getFlutterEngine());
        } else {
            assertNotNull("content view", activity.findViewById(rootId));
        }

        View prompt = null;
        if (promptId == 0) {
            // promptId 0 means the prompt is the window title, e.g. FaceMatchDisplay's title must
            // read R.string.ekyc_title.
            assertEquals(activity.getString(promptText), activity.getTitle().toString());
        } else if (promptId > 0) {
            prompt = activity.findViewById(promptId);
            if (prompt == null) {
                // Some screens show their first prompt on a dialog rather than in their content,
                // so the latest dialog is searched next.
                prompt = ShadowDialog.getLatestDialog().findViewById(promptId);
                assertNotNull("prompt", prompt);
            }
            // The prompt must be a TextView, buttons included, or the cast fails.
            assertEquals(activity.getString(promptText), ((TextView) prompt).getText().toString());
        }
        // Finishing in any of these steps fails the check below.
        controller.start().postCreate(null).resume().visible();
        assertFalse("finished at once", activity.isFinishing());

        if (child != null) {
            // Where a prompt view was found, clicking it is what starts the child; the Ekyc row
            // has no prompt and must start MyKadOcr by itself.
            if (prompt != null) {
                prompt.performClick(); // the instruction dialog's button
            }
            // Takes the next Intent the screen started for a result; null fails the check below.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertNotNull("started a screen", started);
            assertEquals(child.getName(), started.intent.getComponent().getClassName());
            // MyKadOcr must get ID_TYPE "mykad" and PassportOcr "passport", whichever screen
            // starts it.
            assertEquals(child == MyKadOcr.class ? "mykad" : "passport", started.intent.getStringExtra("ID_TYPE"));
        }
    }
}
