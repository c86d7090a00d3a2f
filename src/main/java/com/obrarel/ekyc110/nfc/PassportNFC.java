/*
 * Reads a passport's chip over NFC, then submits the chip data to a remote service and returns a
 * success or error result. The NFC step runs only after an OCR activity has supplied the document
 * number, birth date and expiry date that form the chip access key. onActivityResult stores those
 * values, shows the NFC panel and starts a countdown. onResume routes tag taps to onNewIntent,
 * which runs PassportReaderTask in the background. On success the task calls submitResult, which
 * sends the data on a worker thread and builds the final JSON, optionally encrypted; on failure it
 * ends with an error or offers a retry.
 */
package com.obrarel.ekyc110.nfc;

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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.camera.BaseLocationActivity;

import com.obrarel.ekyc110.ocr.PassportOcr;

import ekyc.LayoutRes;
import ekyc.RawRes;
import core.ResultHolder;
import ekyc.StringRes;
import ekyc.ViewIdRes;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.CardServiceProtocolException;
import org.jmrtd.BACKey;
import org.jmrtd.PassportService;

import core.EkycSdk;
import util.ResultEncryptor;

import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.CardAccessFile;

import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.icao.DG5File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG3File;
import org.jmrtd.lds.icao.DG7File;

import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.lds.iso19794.FingerImageInfo;
import org.jmrtd.lds.iso19794.FingerInfo;

import nfc.DateUtils;
import nfc.DecodedImage;
import nfc.ImageUtils;
import nfc.PassportNfcData;
import nfc.NfcResult;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import callback.ResultCallback;

public class PassportNFC extends BaseLocationActivity {

    /**
     * Used as the tag for the warnings logged when an optional data group cannot be read.
     */
    String logTag = PassportNFC.class.getName();
    /**
     * Only the camera permission is checked, because the OCR step needs it; request code 100 links
     * the request in onCreate to onRequestPermissionsResult.
     */
    private final String[] permissions = { Manifest.permission.CAMERA };
    // NFC variables
    View resultView;
    NfcAdapter nfcAdapter;
    VideoView videoView;
    Dialog fullscreenDialog;
    CountDownTimer timeoutTimer;
    /**
     * Countdown length in seconds; the TIMEOUT_PERIOD extra overrides it, and startTimeout
     * multiplies it by 1000, so 15 gives a 15000 ms countdown.
     */
    int timeoutPeriod = 15;
    /**
     * Set to true only in onPostExecute after a successful read; the countdown's onFinish checks
     * it, so a timer that expires after success shows no dialog.
     */
    boolean authenticated = false;
    /**
     * From the IF_ENCRYPTION extra; submitResult encrypts only when this is true and ResultHolder
     * also reports encryption ready.
     */
    boolean encryptionEnabled = false;
    /**
     * These three stay null until a successful OCR result is parsed; onNewIntent will not touch
     * the chip until all three are non-empty, because BACKey is built from them.
     */
    String passportNumber;
    String birthDate;
    String expiryDate;

    /**
     * Returns null when json is null, when the key is absent, or when getAsString throws (for
     * example on a nested object), so callers test for null instead of catching.
     */
    private String getJsonValue(JsonObject json, String key) {
        if (json == null) return null;
        if (!json.has(key)) return null;
        try {
            return json.get(key).getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Start-button handler for the instruction dialog; dismissing first keeps the dialog from
     * covering the NFC screen once OCR returns.
     */
    private void dismissAndStartOcr(Dialog dialog, View view) {
        dialog.dismiss();
        startPassportOcr();
    }

    /**
     * The user returns through onResume, which checks isEnabled again and registers foreground
     * dispatch if NFC is now on.
     */
    private void openNfcSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
        startActivity(intent);
    }

    /**
     * Cancelling the NFC-off dialog ends the activity with an error result.
     */
    private void showNfcOffMessage(DialogInterface dialog, int which) {
        returnErrorResult("NFC Turned Off");
    }

    private void showNoNfcMessage(DialogInterface dialog, int which) {
        returnErrorResult("This device does not have NFC support");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activityPassportNfc);

        // Get timeout period variable
        timeoutPeriod = getIntent().getIntExtra("TIMEOUT_PERIOD", 15);
        encryptionEnabled = getIntent().getBooleanExtra("IF_ENCRYPTION", false);

        // Initialize
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        resultView = findViewById(ViewIdRes.nfcPanel);
        // The panel is also stored in the inherited view field and stays hidden until
        // onActivityResult shows it after a successful OCR read.
        view = resultView;
        resultView.setVisibility(View.GONE);

        // Setup video
        videoView = findViewById(ViewIdRes.videoView); // initiate a video view
        // Builds an android.resource URI to the guide video bundled in this app's raw resources.
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + RawRes.nfcGuide);
        videoView.setVideoURI(video);
        videoView.setOnCompletionListener(this::restartVideo);
        fullscreenDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

        // Start passport OCR first to assist scanning
        if (EkycSdk.hasPermissions(context, permissions)) {
            // Create pop-up dialog for instructions
            final Dialog dialog = new Dialog(this,
                    android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
            dialog.setContentView(LayoutRes.dialogInstructions);
            View startDialog = dialog.findViewById(ViewIdRes.startButton);
            // On back, returnCanceledResult runs only on ACTION_UP, so one press triggers it once;
            // returning false lets the dialog still handle the key normally.
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event){
                    if ((keyCode ==  KeyEvent.KEYCODE_BACK)) {
                        if(event.getAction() == KeyEvent.ACTION_UP){
                            returnCanceledResult();
                        }
                        return false;
                    }
                    return false;
                }
            });
            dialog.show();
            startDialog.setOnClickListener(view -> dismissAndStartOcr(dialog, view));
        } else {
            // Without the permission the instruction dialog is skipped; onRequestPermissionsResult
            // then starts OCR directly when permission is granted.
            ActivityCompat.requestPermissions(this, permissions, 100);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so its onFinish cannot build a dialog for an activity that is
        // gone.
        cancelTimeout();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Foreground dispatch from onResume delivers tag taps here, because the single-top pending
        // intent reuses this instance instead of starting a new one.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getExtras().getParcelable(NfcAdapter.EXTRA_TAG);
            if (tag == null) {
                return;
            }

            // Only tags that offer IsoDep are read; others are ignored without feedback.
            if (Arrays.asList(tag.getTechList()).contains(IsoDep.class.getName())) {
                Snackbar snackbar;
                if (passportNumber != null && !passportNumber.isEmpty() && expiryDate != null && !expiryDate.isEmpty() && birthDate != null && !birthDate.isEmpty()) {
                    // The same BACKey is used for both PACE and BAC in the task; the date strings
                    // are the raw MRZ forms taken from the OCR result.
                    AccessKeySpec access = new BACKey(passportNumber, birthDate, expiryDate);
                    IsoDep isoDep = IsoDep.get(tag);
                    // Each qualifying tap starts a new task; the chip exchange blocks, so it runs
                    // in doInBackground, not on the main thread.
                    new PassportReaderTask(isoDep, access).execute();
                    snackbar = Snackbar.make(resultView, getString(StringRes.readingChip), Snackbar.LENGTH_SHORT);
                } else {
                    snackbar = Snackbar.make(resultView, StringRes.missingPassportDetails, Snackbar.LENGTH_SHORT);
                }
                snackbar.show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Disabling dispatch while paused and re-enabling it in onResume means tags are
            // captured only while this screen is in front.
            nfcAdapter.disableForegroundDispatch(this);
        }
        videoView.pause();
    }

    /**
     * Runs on the worker thread started by submitResult; it sends the DG1 identity fields plus
     * sessionData and leaves the response to callback, while any exception thrown while building
     * or executing the request becomes an error result.
     */
    private void sendPassportData(PassportNfcData passportData, String sessionData, ResultCallback callback) {
        try {
            EkycSdk.client.submitNfcData(
                    passportData.getDocumentNumber(),
                    passportData.getFirstNames(),
                    passportData.getLastName(),
                    passportData.getGender(),
                    passportData.getBirthDate(),
                    passportData.getExpiryDate(),
                    passportData.getNationality(),
                    passportData.getIssuingState(),
                    sessionData
            ).setCallback(
                    callback
            ).execute();
        } catch (Exception e) {
            returnErrorResult(e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the request code used in onCreate; once the permission is granted, OCR starts
        // without showing the instruction dialog.
        if (requestCode == 100) {
            try {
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

        AlertDialog.Builder builder;

        if (nfcAdapter != null) {
            if (nfcAdapter.isEnabled()) {
                // The pending intent targets this same class with FLAG_ACTIVITY_SINGLE_TOP so taps
                // reach onNewIntent; FLAG_MUTABLE lets the system add the tag extras to it.
                Intent intent = new Intent(getApplicationContext(), getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // Limits dispatch to tags that support the IsoDep technology, which the reader
                // task requires.
                String[][] techList = new String[][]{
                        new String[]{IsoDep.class.getName()}
                };
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, techList);
                // The guide video plays only when NFC is available and enabled.
                videoView.start();
            } else {
                // NFC is present but off: the dialog offers the settings screen or cancel, and
                // cancel ends with an error.
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(StringRes.nfcTitle));
                builder.setMessage(getString(StringRes.nfcDisabled));
                builder.setPositiveButton(getString(StringRes.openSettings),  this::openNfcSettings);
                builder.setNegativeButton(getString(StringRes.cancel),  this::showNfcOffMessage);
                builder.show();
            }
        } else {
            // No adapter at all: the only button is cancel, which ends with an error.
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(StringRes.nfcTitle));
            builder.setMessage(getString(StringRes.nfcUnsupported));
            builder.setNegativeButton(getString(StringRes.cancel),  this::showNoNfcMessage);
            builder.show();
        }

    }

    private void startPassportOcr() {
        Intent passportOcrIntent = new Intent(this, PassportOcr.class);
        // Configures the OCR activity for passports without face export; request code 3 is matched
        // in onActivityResult.
        passportOcrIntent.putExtra("EXPORT_FACE", false);
        passportOcrIntent.putExtra("ID_TYPE", "passport");
        startActivityForResult(passportOcrIntent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK result codes are ignored, leaving this screen open with the NFC panel hidden.
        if (requestCode == 3){
            if (resultCode == RESULT_OK) {
                try {
                    // The OCR activity leaves its JSON in ResultHolder, not in the returned
                    // intent.
                    String rawData = ResultHolder.getResult();
                    JsonObject rawJson = JsonParser.parseString(rawData).getAsJsonObject();
                    // A missing status, data or nested field throws, and the catch below turns
                    // that into a parse error.
                    if (rawJson.get("status").getAsString().equals("error")) {
                        String code = getJsonValue(rawJson, "code");
                        String description = getJsonValue(rawJson, "message");
                        returnErrorResult(description);
                    } else {
                        String result = String.format("{\"passport\": %s}", rawData);

                        birthDate = rawJson.get("data").getAsJsonObject().get("birthDate").getAsJsonObject().get("originalString").getAsString();
                        expiryDate = rawJson.get("data").getAsJsonObject().get("expiryDate").getAsJsonObject().get("originalString").getAsString();
                        passportNumber = rawJson.get("data").getAsJsonObject().get("passportNumber").getAsString();
                        // The panel is shown and the countdown started only after all three key
                        // values parse.
                        resultView.setVisibility(View.VISIBLE);
                        startTimeout();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    returnErrorResult("Failed parsing result, please try again");
                }
            }
        }
    }

    /**
     * Each call creates a new timer and replaces the field, so cancelTimeout stops only the latest
     * one; onTick is empty and only onFinish matters. With timeoutPeriod 20 it runs 20000 ms with
     * ticks every 1000 ms.
     */
    void startTimeout() {
        timeoutTimer = new CountDownTimer(1000L * timeoutPeriod, 1000L) {
            public void onTick(long millisUntilFinished) { }

            // The retry dialog cannot be cancelled, so Retry, which restarts the countdown, is its
            // only exit.
            private void onRetryClick(DialogInterface dialogInterface, int i) {
                startTimeout();
            }

            public void onFinish() {
                // If the chip was read before time ran out, nothing is shown.
                if (!authenticated) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PassportNFC.this);
                    builder.setTitle(getString(StringRes.readFailedTitle));
                    builder.setMessage(getString(StringRes.readFailedMessage));
                    builder.setNegativeButton(getString(StringRes.retry), this::onRetryClick);
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        }.start();
    }

    void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    /**
     * Called on completion, so the guide video loops until the activity pauses.
     */
    private void restartVideo(MediaPlayer mediaPlayer) {
            videoView.start();
    }

    /**
     * Returns null on success, or the exception that stopped a required step; passportData is
     * filled on the background thread and read in onPostExecute on the main thread.
     */
    private class PassportReaderTask extends AsyncTask<Void, Void, Exception> {
        private IsoDep isoDep;
        private AccessKeySpec accessKey;
        PassportNfcData passportData = new PassportNfcData();

        private PassportReaderTask(IsoDep isoDep, AccessKeySpec bacKey) {
            this.isoDep = isoDep;
            this.accessKey = bacKey;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // Sets the IsoDep transceive timeout to 20000 ms, leaving room for slow chip
                // operations such as key agreement.
                isoDep.setTimeout(20000);
                CardService isoReader = CardService.getInstance(isoDep);
                isoReader.open();
                // In the jmrtd constructor the numbers are the maximum transceive length (0x100 =
                // 256 bytes) and the maximum read block size (224 bytes); the two false flags turn
                // off SFI file selection and MAC checking.
                PassportService secureReader = new PassportService(isoReader, 0x100, 224, false, false);
                secureReader.open();
                //Read the SecurityInfos
                boolean chipAuthDone = false;
                try {
                    // PACE is tried first if EF.CardAccess lists PACE parameters; any failure is
                    // only logged, so chipAuthDone stays false and the BAC path below runs.
                    CardFileInputStream cardAccessFile = secureReader.getInputStream(PassportService.EF_CARD_ACCESS);
                    CardAccessFile parser = new CardAccessFile(cardAccessFile);
                    for(SecurityInfo info : parser.getSecurityInfos()){
                        if(info instanceof PACEInfo){
                            PACEInfo s = (PACEInfo) info;
                            secureReader.doPACE(accessKey, s.getObjectIdentifier(), PACEInfo.toParameterSpec(s.getParameterId()), null);
                            chipAuthDone = true;
                        }
                    }
                }catch(Exception e){
                    Log.w(logTag, e);
                }

                // Passing chipAuthDone tells the service whether to select the applet under the
                // PACE session.
                secureReader.sendSelectApplet(chipAuthDone);
                if(!chipAuthDone) {
                    // Without PACE, a trial read of EF.COM tests whether the chip answers without
                    // access control; if it fails, BAC runs, and a BAC failure goes to the outer
                    // catch.
                    try {
                        CardFileInputStream comFile = secureReader.getInputStream(PassportService.EF_COM);
                        comFile.read();
                    } catch (Exception e) {
                        secureReader.doBAC(accessKey);
                    }
                }
                // DG1 is outside any inner try, so if reading or parsing it fails the whole task
                // fails.
                CardFileInputStream dg1 = secureReader.getInputStream(PassportService.EF_DG1);
                DG1File dg1Reader = new DG1File(dg1);
                MRZInfo dg1Record = dg1Reader.getMRZInfo();

                // MRZ names use '<' as filler, so "AB<CD<<" becomes "AB CD" after replacing and
                // trimming.
                passportData.setLastName(dg1Record.getPrimaryIdentifier().replace("<", " ").trim());
                passportData.setFirstNames(dg1Record.getSecondaryIdentifier().replace("<", " ").trim());
                passportData.setNationality(dg1Record.getNationality());
                passportData.setGender(dg1Record.getGender().toString());
                passportData.setBirthDate(DateUtils.formatDate(dg1Record.getDateOfBirth()));
                passportData.setExpiryDate(DateUtils.formatDate(dg1Record.getDateOfExpiry()));
                passportData.setDocumentNumber(dg1Record.getDocumentNumber());
                passportData.setIssuingState(dg1Record.getIssuingState());
                passportData.setDocumentType(dg1Record.getDocumentCode());

                // DG2 is also required; only the first face image is decoded, and with no images
                // the face fields stay unset.
                CardFileInputStream dg2 = secureReader.getInputStream(PassportService.EF_DG2);
                DG2File faceReader = new DG2File(dg2);
                List<FaceImageInfo> faceImages = new ArrayList<>();
                for(FaceInfo faceInfo : faceReader.getFaceInfos()){
                    faceImages.addAll(faceInfo.getFaceImageInfos());
                }
                if(!faceImages.isEmpty()){
                    FaceImageInfo first = faceImages.get(0);
                    DecodedImage decoded = ImageUtils.decode(PassportNFC.this, first);
                    passportData.setFaceImage(decoded.getBitmap());
                    passportData.setFaceImageData(decoded.getEncodedImage());
                }

                // Fingerprints are optional: any failure is logged and reading goes on with the
                // next group.
                try {
                    CardFileInputStream dg3 = secureReader.getInputStream(PassportService.EF_DG3);
                    DG3File fingerprintReader = new DG3File(dg3);
                    List<FingerInfo> frecords = fingerprintReader.getFingerInfos();
                    List<FingerImageInfo> fingerprints = new ArrayList<>();
                    for (FingerInfo finfo : frecords) {
                        fingerprints.addAll(finfo.getFingerImageInfos());
                    }
                    // Every fingerprint image is decoded, but only bitmaps are kept;
                    // setFingerprints is called only when at least one image exists.
                    List<Bitmap> fingerprintBitmapStack = new ArrayList<>();
                    if(!fingerprints.isEmpty()){
                        for (FingerImageInfo image : fingerprints) {
                            DecodedImage decodedFingerprint = ImageUtils.decode(PassportNFC.this, image);
                            fingerprintBitmapStack.add(decodedFingerprint.getBitmap());
                        }
                        passportData.setFingerprints(fingerprintBitmapStack);
                    }
                } catch (Exception e) {
                    Log.w(logTag, e);
                }

                try {
                    CardFileInputStream dg5 = secureReader.getInputStream(PassportService.EF_DG5);
                    DG5File imageReader = new DG5File(dg5);

                    // Only the first displayed image in DG5 is decoded, keeping both the bitmap
                    // and its encoded form.
                    List<DisplayedImageInfo> secondaryEntries = imageReader.getImages();
                    if(!secondaryEntries.isEmpty()){
                        DisplayedImageInfo imageInfo = secondaryEntries.iterator().next();
                        DecodedImage decodedImage = ImageUtils.decode(PassportNFC.this, imageInfo);
                        passportData.setDisplayedImage(decodedImage.getBitmap());
                        passportData.setDisplayedImageData(decodedImage.getEncodedImage());
                    }
                } catch (Exception e) {
                    Log.w(logTag, e);
                }

                try {
                    CardFileInputStream dg7 = secureReader.getInputStream(PassportService.EF_DG7);
                    DG7File signatureReader = new DG7File(dg7);

                    // Same pattern as DG5: only the first signature image is kept.
                    List<DisplayedImageInfo> secondaryEntries = signatureReader.getImages();
                    if(!secondaryEntries.isEmpty()){
                        DisplayedImageInfo imageInfo = secondaryEntries.iterator().next();
                        DecodedImage decodedImage = ImageUtils.decode(PassportNFC.this, imageInfo);
                        passportData.setSignature(decodedImage.getBitmap());
                        passportData.setSignatureData(decodedImage.getEncodedImage());
                    }
                } catch (Exception e) {
                    Log.w(logTag, e);
                }


                try {
                    CardFileInputStream dg11 = secureReader.getInputStream(PassportService.EF_DG11);
                    DG11File profile = new DG11File(dg11);
                    // Fields are copied only when DG11 lists at least one tag; absent fields come
                    // through as whatever the getters return.
                    if (profile.getTagPresenceList().size() > 0){
                        passportData.setPlaceOfBirth(profile.getPlaceOfBirth());
                        passportData.setPermanentAddress(profile.getPermanentAddress());
                        passportData.setTelephone(profile.getTelephone());
                        passportData.setProfession(profile.getProfession());
                        passportData.setTitle(profile.getTitle());
                        passportData.setPersonalSummary(profile.getPersonalSummary());
                        passportData.setProofOfCitizenship(profile.getProofOfCitizenship());
                        passportData.setOtherTravelDocNumbers(profile.getOtherValidTDNumbers());
                        passportData.setPersonalNumber(profile.getPersonalNumber());
                        passportData.setCustodyInformation(profile.getCustodyInformation());
                        passportData.setFullDateOfBirth(profile.getFullDateOfBirth());
                        passportData.setOtherNames(profile.getOtherNames());
                        passportData.setFullName(profile.getNameOfHolder());
                    }
                } catch (Exception e) {
                    Log.w(logTag, e);
                }

                try {
                    // The Active Authentication public key from DG15 is only stored in
                    // passportData.
                    CardFileInputStream dg15 = secureReader.getInputStream(PassportService.EF_DG15);
                    DG15File activeAuthReader = new DG15File(dg15);
                    PublicKey aaKey = activeAuthReader.getPublicKey();

                    passportData.setPublicKey(aaKey);
                } catch (Exception e) {
                    Log.w(logTag, e);
                }
            } catch (Exception e) {
                // Only failures outside the inner try blocks reach here: connecting,
                // authenticating, DG1 and DG2.
                return e;
            } finally {
                try {
                    // The finally block closes the connection on success and failure alike;
                    // IOException is ignored because the tag may already be out of range.
                    isoDep.close();
                } catch (IOException ignored) {
                    // the tag is gone already
                }
            }
            return null;
        }

        private void onRetryClick(DialogInterface dialogInterface, int i) {
            startTimeout();
        }
        @Override
        protected void onPostExecute(Exception e) {

            // On success, authenticated is set before cancelling so a timer that fires anyway
            // shows nothing.
            if (e == null) {
                authenticated = true;
                cancelTimeout();
                PassportNFC.this.submitResult(passportData);
            } else {
                cancelTimeout();
                // A CardServiceProtocolException ends the activity as an authentication failure;
                // other errors, such as the tag moving away, show a retry dialog, and dispatch
                // stays active so the user can tap again.
                if(e instanceof CardServiceProtocolException){
                    returnErrorResult("Fail to authenticate, please retry.");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PassportNFC.this);
                    builder.setTitle(getString(StringRes.readFailedTitle));
                    builder.setMessage(getString(StringRes.readFailedMessage));
                    builder.setNegativeButton(getString(StringRes.retry), this::onRetryClick);
                    builder.setCancelable(false);
                    builder.show();
                }
            }

        }
    }

    /**
     * Ends with an error before any network work when the client is not ready.
     */
    public void submitResult(PassportNfcData passportData){
        if (
                !EkycSdk.client.isReady()
        ){
            returnErrorResult(getResources().getString(StringRes.serviceNotConfigured));
            return;
        }
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                // A status of "error" ends with response_message as the error; success needs
                // response_message to be exactly "success"; anything else, including a null
                // message, is a parse error.
                String secondaryAuthResult = (String) response;
                JsonObject secondaryObj = JsonParser.parseString(secondaryAuthResult).getAsJsonObject();
                String secondaryStatus = getJsonValue(secondaryObj, "status");
                String secondaryMessage = getJsonValue(secondaryObj, "response_message");
                if (secondaryStatus != null && secondaryStatus.equals("error")) {
                    returnErrorResult(secondaryMessage);
                } else if (secondaryMessage != null && secondaryMessage.equals("success")) {
                    Gson gson = new Gson();
                    NfcResult resultObj = new NfcResult();
                    resultObj.setStatus("success");
                    resultObj.setMessage("SUCCESS");
                    resultObj.setCode("0");
                    resultObj.setData(passportData);

                    try {
                        String result;
                        // When encryption applies, the result is a wrapper holding sessionId and
                        // encryptedResult; otherwise it is the plain NfcResult JSON with code "0".
                        if (encryptionEnabled && ResultHolder.isEncryptionReady()) {
                            String byteResult = ResultEncryptor.encrypt(
                                    gson.toJson(resultObj),
                                    ResultHolder.getKey(),
                                    ResultHolder.getIv(),
                                    ResultHolder.getSalt(),
                                    ResultHolder.getAlgorithm(),
                                    ResultHolder.getTransformation()
                            );
                            JsonObject encryptedObj = new JsonObject();
                            encryptedObj.addProperty("sessionId", ResultHolder.getSessionId());
                            encryptedObj.addProperty("encryptedResult", byteResult);
                            result = encryptedObj.toString();
                        } else {
                            result = gson.toJson(resultObj);
                        }

                        returnSuccessResult(result);
                    } catch (Exception e) {
                        returnErrorResult("Failed parsing result, please try again");
                    }

                } else {
                    returnErrorResult("Failed parsing result, please try again");
                }
            }

            @Override
            public void onError(Exception ex) {
                returnErrorResult(ex.getMessage());
            }
        };

        // The face image encoding, with newlines removed, is sent as sessionData; the request runs
        // on a new thread because submitResult is called on the main thread.
        String sessionData = passportData.getFaceImageData().replace("\n", "");
        Runnable runnable = () -> PassportNFC.this.sendPassportData(passportData, sessionData, callback);
        new Thread(runnable).start();

    }

}
