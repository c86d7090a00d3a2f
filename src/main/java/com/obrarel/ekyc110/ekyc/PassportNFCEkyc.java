/*
 * Runs a passport eKYC flow in four steps: camera OCR of the passport data page, an NFC read of
 * the passport chip, a server submission of the chip data, and a face liveness and matching step.
 * Each step is a separate activity or async task. Its result comes back through onActivityResult
 * (request codes 3 and 2), onNewIntent or the chip task's onPostExecute. The MRZ fields taken from
 * the OCR result are the access key the chip read needs. The JSON text of the steps is
 * concatenated into resultJson and merged into one object at the end, which is returned as the
 * flow's result, optionally encrypted. While the chip has not been read, a countdown timer prompts
 * the user to retry.
 */
package com.obrarel.ekyc110.ekyc;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAuto;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingHMS;
import com.obrarel.ekyc110.ocr.PassportOcr;

import app.camera.BaseLocationActivity;

import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.lds.iso19794.FingerImageInfo;
import org.jmrtd.lds.iso19794.FingerInfo;

import callback.ResultCallback;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKey;
import org.jmrtd.CardServiceProtocolException;
import org.jmrtd.PassportService;

import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.PACEInfo;

import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG3File;
import org.jmrtd.lds.icao.DG5File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;

import nfc.DateUtils;
import nfc.DecodedImage;
import nfc.ImageUtils;
import nfc.NfcResult;
import nfc.PassportNfcData;

import com.google.android.gms.common.GoogleApiAvailability;

import sdk.R;
import core.ResultHolder;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;

import core.EkycSdk;
import util.ResultEncryptor;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class PassportNFCEkyc extends BaseLocationActivity {

    Dialog mainDialog;
    NfcAdapter nfcAdapter;
    View rootView;
    String logTag = PassportNFCEkyc.class.getName();
    /**
     * Only the camera permission is checked here; the OCR step needs it, and onCreate requests it
     * with code 100 when it is missing.
     */
    private final String[] permissions = new String[]{Manifest.permission.CAMERA};
    private VideoView videoView;
    /**
     * Accumulates the JSON text of every step: {"passport": ...} from OCR, then {"passport_nfc":
     * ...} after submission, then the liveness result. The pieces become one object only in
     * onActivityResult for request 2.
     */
    private String resultJson;

    /**
     * Filled from the OCR result. onNewIntent refuses to start a chip read while any of these
     * three is null or empty, because together they form the BAC key.
     */
    String passportNumber;
    String expiryDate;
    String birthDate;
    /**
     * Seconds before the retry prompt appears; the TIMEOUT_PERIOD extra overrides it, with a
     * default of 15.
     */
    int timeoutPeriod = 15;
    CountDownTimer timeoutTimer;
    /**
     * Set only after a chip read finishes without an exception, so a timer that runs out later
     * shows no retry dialog.
     */
    boolean authenticated = false;
    private boolean encryptResult = false;

    /**
     * Returns null instead of throwing when the object is null, the key is absent, or getAsString
     * rejects the value (for example a nested object), so a null result stands for any of these
     * cases.
     */
    private String getJsonString(JsonObject jsonObject, String key) {
        if (jsonObject == null) {
            return null;
        }

        if(!jsonObject.has(key)) {
            return null;
        }

        String value;
        try {
            value = jsonObject.get(key).getAsString();
        } catch (Exception ignored) {
            return null;
        }

        return value;
    }

    /**
     * Same contract as getJsonString but for nested objects: a missing key, a primitive or an
     * array gives null.
     */
    private JsonObject getJsonObject(JsonObject jsonObject, String key) {
        if (jsonObject == null) {
            return null;
        }

        if(!jsonObject.has(key)) {
            return null;
        }

        JsonObject obj;
        try {
            obj = jsonObject.get(key).getAsJsonObject();
        } catch (Exception ignored) {
            return null;
        }

        return obj;
    }

    private boolean exportFace;
    private boolean activeLiveness;
    private String cameraFacing;

    /**
     * Picks the liveness activity by the services on the device: the Auto build when Google Play
     * services report success, the HMS build when only Huawei Mobile Services do, and the Auto
     * build again when neither is available. The face export, camera facing and active liveness
     * options from this activity's own intent are passed through, and the result returns to
     * onActivityResult as request code 2.
     */
    private void launchFaceLiveness() {
        Intent intent;
        // 0 means the services are available
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0) {
            intent = new Intent(this, FaceLivenessMatchingAuto.class);
        } else if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            intent = new Intent(this, FaceLivenessMatchingHMS.class);
        } else {
            intent = new Intent(this, FaceLivenessMatchingAuto.class);
        }
        intent.putExtra("EXPORT_FACE", exportFace);
        intent.putExtra("CAMERA_FACING", cameraFacing);
        intent.putExtra("ACTIVATE_ACTIVE_LIVENESS", activeLiveness);
        startActivityForResult(intent, 2);
    }

    void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    /**
     * Creates a fresh timer on every call and keeps only the newest one in timeoutTimer, which is
     * the one cancelTimeout stops. With the default period of 15 the timer runs 15000 ms. onTick
     * does nothing, so only onFinish matters.
     */
    void startTimeout() {
        timeoutTimer = new CountDownTimer(1000L * timeoutPeriod, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // The dialog cannot be dismissed, and its only button restarts the countdown. The
                // user must still tap the passport again to start a read.
                if (!authenticated) {
                    // Prompt for retry
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PassportNFCEkyc.this);

                    alertDialogBuilder.setTitle(getString(R.string.title_read_timeout));
                    alertDialogBuilder.setMessage(getString(R.string.msg_read_timeout));
                    alertDialogBuilder.setNegativeButton(getString(R.string.btn_retry_label), (dialog, id) -> onTimeoutRetry(dialog, id));

                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.show();
                }
            }

            private void onTimeoutRetry(DialogInterface dialog, int id) {
                startTimeout();

            }
        };
        timeoutTimer.start();
    }

    /**
     * Called when the instruction video completes, so the clip loops.
     */
    private void restartVideo(MediaPlayer mp) {
        videoView.start();
    }

    /**
     * The instruction dialog's button closes that dialog and opens the OCR step.
     */
    private void dismissAndScanPassport(Dialog dialog, View view) {
        dialog.dismiss();
        startPassportOcr();
    }

    private void openNfcSettings(DialogInterface dialog, int id) {
        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    /**
     * Closing either NFC warning dialog ends the whole flow with an error result.
     */
    private void showNfcOffMessage(DialogInterface dialog, int id) {
        returnErrorResult("NFC Turned Off");
    }

    private void showNoNfcMessage(DialogInterface dialog, int id) {
        returnErrorResult("This device does not have NFC support");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ekyc_nfc);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        rootView = findViewById(R.id.nfc_ekyc_root_view);
        // view is inherited from the base activity and is given the same root view.
        view = rootView;
        // Stays hidden until the OCR result arrives in onActivityResult, which makes it visible
        // and starts the timeout.
        rootView.setVisibility(View.GONE);
        // These options are only forwarded or consulted later. Export face, camera facing and
        // active liveness go to the liveness step, the timeout sets the countdown length, and
        // IF_ENCRYPTION decides whether the final result is encrypted.
        exportFace = getIntent().getBooleanExtra("EXPORT_FACE", false);
        activeLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        this.cameraFacing = getIntent().getStringExtra("CAMERA_FACING");
        this.timeoutPeriod = getIntent().getIntExtra("TIMEOUT_PERIOD", 15);
        this.encryptResult = getIntent().getBooleanExtra("IF_ENCRYPTION", false);
        // Initialise video player
        videoView = findViewById(R.id.passport_view);
        // Plays the raw pass clip from this package's resources; the completion listener restarts
        // it, giving an endless loop.
        Uri videoResource = Uri.parse("android.resource://" + getPackageName() + "/"
                + R.raw.pass);
        videoView.setVideoURI(videoResource);
        videoView.setOnCompletionListener((player)->{
            restartVideo(player);
        });

        mainDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

        // The instruction screen is shown only when the camera permission is already held and the
        // device has an NFC adapter. Otherwise the permission request is made, and its result
        // handler goes straight to OCR once the permission is held.
        if (EkycSdk.hasPermissions(context, permissions) && nfcAdapter != null) {
            Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
            dialog.setContentView(R.layout.activity_ekyc_nfc_instruction);
            Button scanPass = dialog.findViewById(R.id.new_ekyc_button);
            // Back on the instruction dialog ends the flow as cancelled. Checking for ACTION_UP
            // makes the cancel fire once per press.
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        returnCanceledResult();
                    }
                    return false; // pass on to be processed as well
                }
            });
            dialog.show();
            scanPass.setOnClickListener((view) -> dismissAndScanPassport(dialog, view));
        } else {
            ActivityCompat.requestPermissions(this, permissions, 100);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelTimeout();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Tags arrive here because onResume enables foreground dispatch for IsoDep, with a
        // SINGLE_TOP pending intent aimed at this activity.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getExtras().getParcelable(NfcAdapter.EXTRA_TAG);

            if (tag != null && Arrays.asList(tag.getTechList()).contains("android.nfc.tech.IsoDep")) {
                Snackbar snackbar;
                // A tag tapped before the OCR step has produced all three MRZ values only yields a
                // warning; no read is attempted.
                if (passportNumber == null || passportNumber.isEmpty() || expiryDate == null || expiryDate.isEmpty() || birthDate == null || birthDate.isEmpty()) {
                    snackbar = Snackbar.make(rootView, R.string.warning_have_not_scanned_passport_yet, Snackbar.LENGTH_SHORT);
                } else {
                    // The key is built from the OCR result's original strings for document number,
                    // birth date and expiry date. ChipReadTask uses the same key for PACE and for
                    // BAC.
                    BACKey basicAccessKeySpec = new BACKey(passportNumber, birthDate, expiryDate);
                    // The read runs off the main thread, and its outcome is handled in
                    // ChipReadTask.onPostExecute. Every qualifying tap starts a new task.
                    new ChipReadTask(IsoDep.get(tag), basicAccessKeySpec).execute();
                    snackbar = Snackbar.make(rootView, getString(R.string.sign_ekyc_ekyc_reading_yolo), Snackbar.LENGTH_SHORT);
                }
                snackbar.show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch must be turned off while paused. onResume turns it back on, so the
        // two calls must stay paired.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        videoView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 matches the request made in onCreate.
        if (requestCode == 100) {
            try {
                // Rechecks the permission instead of reading grantResults. When it is held, the
                // instruction dialog is skipped and OCR starts at once.
                if (EkycSdk.hasPermissions(context, this.permissions)) {
                    startPassportOcr();
                } else {
                    returnErrorResult("Missing Camera Permissions");
                }
            } catch (Exception e) {
                e.printStackTrace();
                returnErrorResult("Failed getting permissions, please try again");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // Dispatch is enabled on every resume, including after returning from the OCR
            // activity, the liveness activity and the NFC settings screen.
            if (nfcAdapter.isEnabled()) {
                Intent intent = new Intent(getApplicationContext(), getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // FLAG_MUTABLE lets the system add the tag extras to this intent, and
                // FLAG_UPDATE_CURRENT refreshes any existing pending intent for request code 0.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                String[][] techList = new String[][]{new String[]{IsoDep.class.getName()}};
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, techList);
                videoView.start();
            } else {
                // NFC is present but off. The settings button leaves this activity, and the next
                // onResume checks again; closing the dialog ends the flow with an error.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getString(R.string.alert_warning));
                alertDialogBuilder.setMessage(getString(R.string.alert_nfc_is_disabled));
                alertDialogBuilder.setPositiveButton(getString(R.string.btn_settings_label), (dialog1, which) -> {
                    openNfcSettings(dialog1, which);
                });
                alertDialogBuilder.setNegativeButton(getString(R.string.dialog_close), (dialog1, which) -> showNfcOffMessage(dialog1, which));
                alertDialogBuilder.show();
            }
        } else {
            // Without an NFC adapter, the only way out is an error result.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.alert_warning));
            alertDialogBuilder.setMessage(getString(R.string.alert_nfc_not_supported));
            alertDialogBuilder.setNegativeButton(getString(R.string.dialog_close), (dialog1, which) -> showNoNfcMessage(dialog1, which));
            alertDialogBuilder.show();
        }
    }


    /**
     * Reads the passport chip on a background thread and returns the exception that stopped it, or
     * null on success, so onPostExecute can choose between submitting, failing and retrying.
     * ekycData is filled during the read and is submitted only when no exception escaped.
     */
    private class ChipReadTask extends AsyncTask<Void, Void, Exception> {
        private AccessKeySpec accessKey;
        private IsoDep isoDep;
        PassportNfcData ekycData = new PassportNfcData();

        private ChipReadTask(IsoDep isoDep, AccessKeySpec accessKey) {
            this.isoDep = isoDep;
            this.accessKey = accessKey;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // Allows 20000 ms per exchange with the chip.
                isoDep.setTimeout(20000);
                CardService isoDepReader = CardService.getInstance(isoDep);
                isoDepReader.open();
                // The numeric arguments cap the transceive length and the block size used for file
                // reads.
                PassportService passportService = new PassportService(isoDepReader, 256, 224, false, false);
                passportService.open();
                boolean paceSucceeded = false;
                // PACE is tried first, using the security infos in EF.CardAccess. A chip without
                // that file, or a failed PACE, lands in the catch and leaves paceSucceeded false.
                try {
                    // EF.CardAccess
                    CardAccessFile cardAccessFile = new CardAccessFile(passportService.getInputStream(PassportService.EF_CARD_ACCESS));
                    Collection<SecurityInfo> securityInfoCollection = cardAccessFile.getSecurityInfos();

                    for (SecurityInfo securityInfo : securityInfoCollection) {
                        if (securityInfo instanceof PACEInfo) {
                            passportService.doPACE(accessKey, securityInfo.getObjectIdentifier(), PACEInfo.toParameterSpec(((PACEInfo) securityInfo).getParameterId()), null);

                            paceSucceeded = true;
                        }
                    }
                } catch (Exception e) {
                    Log.w(logTag, e);
                }
                // The applet selection is told whether PACE has already set up secure messaging.
                passportService.sendSelectApplet(paceSucceeded);

                // Without PACE, an unprotected read of EF.COM is tried first. BAC runs with the
                // same key only when that read fails, so chips that allow plain access skip BAC.
                if (!paceSucceeded) {
                    try {
                        passportService.getInputStream(PassportService.EF_COM).read();
                    } catch (Exception e) {
                        passportService.doBAC(accessKey);
                    }
                }
                // DG1
                CardFileInputStream dg1File = passportService.getInputStream(PassportService.EF_DG1);
                MRZInfo mrzInfo = new DG1File(dg1File).getMRZInfo();
                // MRZ filler characters become spaces and the ends are trimmed; for example
                // ANNA<MARIA<<<< becomes ANNA MARIA.
                ekycData.setLastName(mrzInfo.getPrimaryIdentifier().replace("<", " ").trim());
                ekycData.setFirstNames(mrzInfo.getSecondaryIdentifier().replace("<", " ").trim());
                ekycData.setDocumentNumber(mrzInfo.getDocumentNumber());
                ekycData.setGender(mrzInfo.getGender().toString());
                ekycData.setBirthDate(DateUtils.formatDate(mrzInfo.getDateOfBirth()));
                ekycData.setExpiryDate(DateUtils.formatDate(mrzInfo.getDateOfExpiry()));
                ekycData.setNationality(mrzInfo.getNationality());
                ekycData.setIssuingState(mrzInfo.getIssuingState());
                ekycData.setOptionalData(mrzInfo.getOptionalData1());

                // DG2
                CardFileInputStream dg2File = passportService.getInputStream(PassportService.EF_DG2);
                DG2File faceDataFile = new DG2File(dg2File);
                List<FaceImageInfo> allFaceImageInfos = new ArrayList<>();
                for (FaceInfo faceInfo : faceDataFile.getFaceInfos()) {
                    allFaceImageInfos.addAll(faceInfo.getFaceImageInfos());
                }
                // Only the first face image across all face infos is decoded. Both the bitmap and
                // its encoded form are kept, and submitEkyc sends the encoded form.
                if (!allFaceImageInfos.isEmpty()) {
                    FaceImageInfo faceImageInfo = allFaceImageInfos.get(0);
                    DecodedImage bitmaps = ImageUtils.decode(PassportNFCEkyc.this, faceImageInfo);
                    ekycData.setFaceImage(bitmaps.getBitmap());
                    ekycData.setFaceImageData(bitmaps.getEncodedImage());
                }
                // DG3, DG5, DG7, DG11 and DG15 are optional. Each sits in its own try, so a
                // missing or unreadable group is logged and the read carries on.
                try {
                    // DG3
                    CardFileInputStream dg3File = passportService.getInputStream(PassportService.EF_DG3);
                    DG3File displayedImageInfo = new DG3File(dg3File);
                    List<FingerInfo> allDisplayedImageInfos = displayedImageInfo.getFingerInfos();
                    List<FingerImageInfo> allDisplayedImageImageInfos = new ArrayList<>();

                    for (FingerInfo image : allDisplayedImageInfos) {
                        allDisplayedImageImageInfos.addAll(image.getFingerImageInfos());
                    }
                    // Every finger image across all finger infos is decoded, and the bitmaps are
                    // stored as one list.
                    if (!allDisplayedImageImageInfos.isEmpty()) {
                        List<Bitmap> coverPages = new ArrayList<>();
                        for (FingerImageInfo displayedImageInfo2 : allDisplayedImageImageInfos) {
                            DecodedImage faceImageBitmap = ImageUtils.decode(PassportNFCEkyc.this, displayedImageInfo2);
                            coverPages.add(faceImageBitmap.getBitmap());
                        }
                        ekycData.setFingerprints(coverPages);
                    }
                } catch (Exception exception) {
                    Log.w(logTag, exception);
                }
                try {
                    // DG5
                    CardFileInputStream dg5File = passportService.getInputStream(PassportService.EF_DG5);
                    DG5File imageInfo = new DG5File(dg5File);

                    List<DisplayedImageInfo> imageInfos = imageInfo.getImages();
                    // Only the first DG5 image is kept, with both its bitmap and its encoded form.
                    if (!imageInfos.isEmpty()) {
                        DisplayedImageInfo signatureImageInfo = imageInfos.iterator().next();
                        DecodedImage signatureImages = ImageUtils.decode(PassportNFCEkyc.this, signatureImageInfo);
                        ekycData.setDisplayedImage(signatureImages.getBitmap());
                        ekycData.setDisplayedImageData(signatureImages.getEncodedImage());
                    }
                } catch (Exception exception) {
                    Log.w(logTag, exception);
                }
                try {
                    // DG7
                    CardFileInputStream dg7File = passportService.getInputStream(PassportService.EF_DG7);
                    DG7File imageInfo = new DG7File(dg7File);

                    List<DisplayedImageInfo> imageInfos = imageInfo.getImages();
                    // Only the first DG7 image is kept, stored as the signature.
                    if (!imageInfos.isEmpty()) {
                        DisplayedImageInfo signatureImageInfo = imageInfos.iterator().next();
                        DecodedImage signatureImages = ImageUtils.decode(PassportNFCEkyc.this, signatureImageInfo);
                        ekycData.setSignature(signatureImages.getBitmap());
                        ekycData.setSignatureData(signatureImages.getEncodedImage());
                    }
                } catch (Exception exception) {
                    Log.w(logTag, exception);
                }

                // Personal details (DG11)
                try {
                    CardFileInputStream dg11File = passportService.getInputStream(PassportService.EF_DG11);
                    DG11File personalDetails = new DG11File(dg11File);
                    // The personal details are copied only when DG11 lists at least one tag.
                    if (personalDetails.getTagPresenceList().size() > 0) {
                        ekycData.setFullName(personalDetails.getNameOfHolder());
                        ekycData.setOtherNames(personalDetails.getOtherNames());
                        ekycData.setPersonalNumber(personalDetails.getPersonalNumber());
                        ekycData.setFullDateOfBirth(personalDetails.getFullDateOfBirth());
                        ekycData.setPlaceOfBirth(personalDetails.getPlaceOfBirth());
                        ekycData.setPermanentAddress(personalDetails.getPermanentAddress());
                        ekycData.setTelephone(personalDetails.getTelephone());
                        ekycData.setProfession(personalDetails.getProfession());
                        ekycData.setTitle(personalDetails.getTitle());
                        ekycData.setPersonalSummary(personalDetails.getPersonalSummary());
                        ekycData.setProofOfCitizenship(personalDetails.getProofOfCitizenship());
                        ekycData.setOtherTravelDocNumbers(personalDetails.getOtherValidTDNumbers());
                        ekycData.setCustodyInformation(personalDetails.getCustodyInformation());
                    }
                } catch (Exception exception) {
                    Log.w(logTag, exception);
                }
                try {
                    // DG15
                    CardFileInputStream dg15File = passportService.getInputStream(PassportService.EF_DG15);
                    DG15File publicKeyDataFile = new DG15File(dg15File);
                    // The public key from DG15 is stored with the rest of the chip data.
                    PublicKey publicKey = publicKeyDataFile.getPublicKey();
                    ekycData.setPublicKey(publicKey);
                } catch (Exception exception) {
                    Log.w(logTag, exception);
                }
            } catch (Exception exception) {
                return exception;
            } finally {
                // The tag is closed on every path, whether the read succeeded, failed or returned
                // early.
                try {
                    isoDep.close();
                } catch (IOException ignored) {
                    // the tag is gone already
                }
            }
            return null;
        }

        /**
         * A retry after a failed read only restarts the countdown; the next tap starts a new
         * ChipReadTask.
         */
        private void onReadRetry(DialogInterface dialog, int id) {
            startTimeout();
        }

        @Override
        protected void onPostExecute(Exception exception) {
            if (exception == null) {
                // Setting authenticated suppresses any later retry prompt, and the timer is
                // cancelled before the data goes to the server.
                authenticated = true;
                cancelTimeout();
                submitEkyc(ekycData);
            } else {
                cancelTimeout();
                // A CardServiceProtocolException ends the flow with an error result. Any other
                // exception offers the retry dialog instead.
                if (exception instanceof CardServiceProtocolException) {
                    returnErrorResult("Fail to authenticate, please retry.");
                } else {
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PassportNFCEkyc.this);

                    alertDialogBuilder.setTitle(getString(R.string.title_read_timeout));
                    alertDialogBuilder.setMessage(getString(R.string.msg_read_timeout));
                    alertDialogBuilder.setNegativeButton(getString(R.string.btn_retry_label), (dialog, id) -> onReadRetry(dialog, id));

                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 is the OCR step started by startPassportOcr.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                try {
                    // The OCR activity leaves its JSON in ResultHolder rather than in the returned
                    // intent.
                    String decodedJson = ResultHolder.getResult();
                    JsonObject decodedObject = JsonParser.parseString(decodedJson).getAsJsonObject();
                    String status = getJsonString(decodedObject, "status");
                    if (status.equals("error")) {
                        String code = getJsonString(decodedObject, "code");
                        String errMessage = getJsonString(decodedObject, "message");
                        returnErrorResult(errMessage);
                    } else {
                        // Starts resultJson by wrapping the OCR result under a passport key; for
                        // example {"status":"success",...} becomes {"passport":
                        // {"status":"success",...}}.
                        resultJson = String.format("{\"passport\": %s}", decodedJson).trim();

                        // The original strings of birth and expiry date and the passport number
                        // become the BAC key for the chip read. A missing field throws and ends in
                        // the error result below.
                        JsonObject data2 = decodedObject.get("data").getAsJsonObject();
                        JsonObject birthDate1 = data2.get("birthDate").getAsJsonObject();
                        birthDate = birthDate1.get("originalString").getAsString();
                        JsonObject expiryDate1 = data2.get("expiryDate").getAsJsonObject();
                        expiryDate = expiryDate1.get("originalString").getAsString();

                        passportNumber = data2.get("passportNumber").getAsString();

                        // Only now is the NFC screen shown and the countdown started.
                        rootView.setVisibility(View.VISIBLE);
                        startTimeout();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    returnErrorResult("Failed parsing result, please try again");
                }
            }
        } else if (requestCode == 2) {
            // Request code 2 is the liveness step from launchFaceLiveness. A result other than
            // RESULT_OK ends the flow: as cancelled when the STATUS extra is CANCELLED, and as an
            // error otherwise.
            boolean cancelled;
            if (resultCode == RESULT_OK) {
                cancelled = false;
            } else {
                String ok = data != null ? data.getStringExtra("STATUS") : null;
                cancelled = ("CANCELLED").equals(ok);
                if (cancelled) {
                    returnCanceledResult();
                } else {
                    Log.e(logTag, "Something is wrong here.");
                    returnErrorResult("The step ended without a result");
                }
                return;
            }
            try {
                String data2 = ResultHolder.getResult();
                JsonObject decodedObject = JsonParser.parseString(data2).getAsJsonObject();
                // The liveness JSON carries a matchingResult and a livenessResult object. An error
                // status in either one ends the flow with that object's message.
                JsonObject mrResult = getJsonObject(decodedObject, "matchingResult");
                JsonObject lrResult = getJsonObject(decodedObject, "livenessResult");
                String mrResultStatus = getJsonString(mrResult, "status");
                String lrResultStatus = getJsonString(lrResult, "status");

                if (mrResultStatus.equals("error")) {
                    String code = getJsonString(mrResult, "code");
                    String errMessage = getJsonString(mrResult, "message");
                    returnErrorResult(errMessage);
                    return;
                } else if(lrResultStatus.equals("error")) {
                    String code = getJsonString(lrResult, "code");
                    String errMessage = getJsonString(lrResult, "message");
                    returnErrorResult(errMessage);
                    return;
                }

                // The JSON texts are joined by replacing each closing brace that meets the next
                // opening brace with a comma. Example: {"passport": {"a":1}}{"passport_nfc":
                // {"b":2}} becomes {"passport": {"a":1},"passport_nfc": {"b":2}}. The second
                // replace handles a space between the two objects.
                resultJson += data2.trim();
                resultJson = resultJson.replace("}{", ",");
                resultJson = resultJson.replace("} {", ",");
                try {
                    JsonObject temp = JsonParser.parseString(resultJson).getAsJsonObject();
                    JsonObject mrResultData = getJsonObject(mrResult, "data");
                    // The summary flags come from matchingResult.data and from the OCR passport
                    // data's check-digit result. ekycSuccess is true only when the check digits
                    // are valid, the face matches and liveness was detected.
                    temp.addProperty("livenessDetected", mrResultData.get("livenessDetected").getAsBoolean());
                    temp.addProperty("faceIsMatch", mrResultData.get("faceIsMatch").getAsBoolean());

                    JsonObject passportResultData = getJsonObject(temp, "passport");
                    passportResultData = getJsonObject(passportResultData, "data");
                    temp.addProperty("passportIsValid", passportResultData.get("validCheckDigits").getAsBoolean());
                    temp.addProperty("ekycSuccess", passportResultData.get("validCheckDigits").getAsBoolean() && mrResultData.get("faceIsMatch").getAsBoolean() && mrResultData.get("livenessDetected").getAsBoolean());
                    boolean ekycSuccess = temp.get("ekycSuccess").getAsBoolean();
                    // isPending is true only for a successful eKYC whose matching data reports an
                    // acceptance status of 2. The acceptance status is then removed from both
                    // result objects, so it reaches the caller only through isPending.
                    temp.addProperty("isPending", ekycSuccess && mrResultData.get("ekycAcceptanceStatus").getAsInt() == 2);
                    if (getJsonObject(getJsonObject(temp, "matchingResult"), "data").has("ekycAcceptanceStatus")) {
                        getJsonObject(getJsonObject(temp, "matchingResult"), "data").remove("ekycAcceptanceStatus");
                    }
                    if (getJsonObject(getJsonObject(temp, "livenessResult"), "data").has("ekycAcceptanceStatus")) {
                        getJsonObject(getJsonObject(temp, "livenessResult"), "data").remove("ekycAcceptanceStatus");
                    }
                    // Encryption needs both the IF_ENCRYPTION extra and keys prepared in
                    // ResultHolder. The encrypted text replaces the whole object, leaving only
                    // sessionId and encryptedResult. The sessionId always comes from
                    // matchingResult.
                    if(this.encryptResult && ResultHolder.isEncryptionReady()) {
                        String encryptedJson = ResultEncryptor.encrypt(temp.toString(), ResultHolder.getKey(), ResultHolder.getIv(),
                                ResultHolder.getSalt(), ResultHolder.getAlgorithm(), ResultHolder.getTransformation());
                        temp = new JsonObject();
                        temp.addProperty("sessionId", getJsonString(mrResult, "sessionId"));
                        temp.addProperty("encryptedResult", encryptedJson);
                    } else {
                        temp.addProperty("sessionId", getJsonString(mrResult, "sessionId"));
                    }
                    returnSuccessResult(temp.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    returnErrorResult("Failed parsing result, please try again");
                }
            } catch (Exception e) {
                e.printStackTrace();
                returnErrorResult("Failed parsing result, please try again");
            }
        }
    }

    /**
     * OCR is asked for passport data only, without face export; its result arrives as request code
     * 3.
     */
    private void startPassportOcr() {
        Intent passportOcrIntent = new Intent(this, PassportOcr.class);
        passportOcrIntent.putExtra("EXPORT_FACE", false);
        passportOcrIntent.putExtra("ID_TYPE", "passport");
        startActivityForResult(passportOcrIntent, 3);
    }

    /**
     * Appends the chip data, wrapped under passport_nfc, directly after the passport object; the
     * merge for request 2 joins the two.
     */
    private void appendPassportJson(String passportJson) {
        String mryJson = String.format("{\"passport_nfc\": %s}", passportJson);
        resultJson += mryJson.trim();
    }

    /**
     * Sends the chip data to the server through the SDK client, which must be ready first. A
     * positive response appends the chip data to resultJson and moves on to the liveness step. The
     * callback treats a status of error, or a response_message other than success, as a failure.
     */
    public void submitEkyc(PassportNfcData data1) {
        if (!EkycSdk.client.isReady()) {
            returnErrorResult(getResources().getString(R.string.error_have_not_authenticated));
            return;
        }
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                JsonObject jsonObject = JsonParser.parseString((String) data).getAsJsonObject();
                String status = getJsonString(jsonObject, "status");
                String responseMessage = getJsonString(jsonObject, "response_message");
                if (status != null && status.equals("error")) {
                    returnErrorResult(responseMessage);
                } else if (responseMessage != null && responseMessage.equals("success")) {
                    // The submitted data is wrapped in an NfcResult with status success, message
                    // SUCCESS and code 0, then serialised with Gson.
                    Gson gson = new Gson();
                    NfcResult mrz = new NfcResult();
                    mrz.setStatus("success");
                    mrz.setMessage("SUCCESS");
                    mrz.setCode("0");
                    mrz.setData(data1);
                    appendPassportJson(gson.toJson(mrz));
                    launchFaceLiveness();
                } else {
                    returnErrorResult("Failed parsing result, please try again");
                }
            }

            @Override
            public void onError(Exception e) {
                returnErrorResult(e.getMessage());
            }
        };
        // Line breaks are removed from the encoded face image before it is sent along with the
        // main MRZ fields.
        String faceImageData = data1.getFaceImageData().replace("\n", "");
        try {
            EkycSdk.client.submitNfcData(data1.getDocumentNumber(), data1.getFirstNames(), data1.getLastName(), data1.getGender(), data1.getBirthDate(), data1.getExpiryDate(), data1.getNationality(), data1.getIssuingState(), faceImageData).setCallback(callback).execute();
        } catch (Exception e) {
            returnErrorResult(e.getMessage());
        }
    }
}
