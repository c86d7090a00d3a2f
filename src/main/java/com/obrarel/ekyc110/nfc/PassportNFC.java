package com.obrarel.ekyc110.nfc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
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
import ekyc.ScanSession;
import ekyc.StringRes;
import ekyc.ViewIdRes;

import passport.AccessKey;
import passport.AuthenticationException;
import passport.BacAccessKey;
import passport.SecureChannelReader;

import utils.AppUtils;
import utils.Encryptor;

import security.ChipAuthInfo;
import security.DataGroupEntry;
import security.SecurityInfo;
import security.SecurityObjectParser;

import datagroup.ActiveAuthReader;
import datagroup.AdditionalDetailsReader;
import datagroup.Dg1Reader;
import datagroup.Dg1Record;
import datagroup.DisplayedImageReader;
import datagroup.FaceReader;
import datagroup.FingerprintReader;
import datagroup.SignatureReader;

import biometrics.FaceImage;
import biometrics.FaceInfo;
import biometrics.FingerprintImage;
import biometrics.FingerprintInfo;

import model.DateFormatter;
import model.DecodedField;
import model.FieldDecoder;
import model.PassportData;
import model.ResultPayload;

import card.DataFile;
import card.IsoDepReader;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.ResponseCallback;

public class PassportNFC extends BaseLocationActivity {

    String tag2 = PassportNFC.class.getName();
    private final String[] permissions = { Manifest.permission.CAMERA };
    // NFC variables
    View resultView;
    NfcAdapter nfcAdapter;
    VideoView videoView;
    Dialog fullscreenDialog;
    Activity activity3;
    Context context3;
    CountDownTimer timeoutTimer;
    int timeoutPeriod = 15;
    boolean authenticated = false;
    boolean encryptionEnabled = false;
    String passportNumber;
    String birthDate;
    String expiryDate;

    private String getJsonValue(JsonObject json, String key) {
        if (json == null) return null;
        if (!json.has(key)) return null;
        try {
            return json.get(key).getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    private void dismissAndStartOcr(Dialog dialog, View view) {
        dialog.dismiss();
        startPassportOcr();
    }

    private void openNfcSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
        startActivity(intent);
    }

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

        activity3 = this;
        context3 = this;

        // Get timeout period variable
        timeoutPeriod = getIntent().getIntExtra("TIMEOUT_PERIOD", 15);
        encryptionEnabled = getIntent().getBooleanExtra("IF_ENCRYPTION", false);

        // Initialize
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        resultView = findViewById(ViewIdRes.nfcPanel);
        view = resultView;
        resultView.setVisibility(View.GONE);

        // Setup video
        videoView = findViewById(ViewIdRes.videoView); // initiate a video view
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + RawRes.nfcGuide);
        videoView.setVideoURI(video);
        videoView.setOnCompletionListener(this::restartVideo);
        fullscreenDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

        // Start passport OCR first to assist scanning
        if (AppUtils.hasPermissions(context3, permissions)) {
            // Create pop-up dialog for instructions
            final Dialog dialog = new Dialog(this,
                    android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
            dialog.setContentView(LayoutRes.dialogInstructions);
            View startDialog = dialog.findViewById(ViewIdRes.startButton);
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event){
                    if ((keyCode ==  KeyEvent.KEYCODE_BACK)) {
                        if(event.getAction() == KeyEvent.ACTION_UP){
                            cancelScan();
                        }
                        return false;
                    }
                    return false;
                }
            });
            dialog.show();
            startDialog.setOnClickListener(view -> dismissAndStartOcr(dialog, view));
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

        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getExtras().getParcelable(NfcAdapter.EXTRA_TAG);
            if (tag == null) {
                return;
            }

            if (Arrays.asList(tag.getTechList()).contains(IsoDep.class.getName())) {
                Snackbar snackbar;
                if (passportNumber != null && !passportNumber.isEmpty() && expiryDate != null && !expiryDate.isEmpty() && birthDate != null && !birthDate.isEmpty()) {
                    AccessKey access = new BacAccessKey(passportNumber, birthDate, expiryDate);
                    IsoDep isoDep = IsoDep.get(tag);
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
            nfcAdapter.disableForegroundDispatch(this);
        }
        videoView.pause();
    }

    private void sendPassportData(PassportData passportData, String sessionData, ResponseCallback callback) {
        try {
            AppUtils.apiClient.submitPassport(
                    passportData.getPassportNumber(),
                    passportData.getBirthDate(),
                    passportData.getExpiryDate(),
                    passportData.getSurname(),
                    passportData.getGivenNames(),
                    passportData.getNationality(),
                    passportData.getGender(),
                    passportData.getIssuingCountry(),
                    sessionData
            ).setCallback(
                    callback
            ).start();
        } catch (Exception e) {
            returnErrorResult(e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            try {
                if (AppUtils.hasPermissions(context3, this.permissions)) {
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
                Intent intent = new Intent(getApplicationContext(), getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                String[][] techList = new String[][]{
                        new String[]{IsoDep.class.getName()}
                };
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, techList);
                videoView.start();
            } else {
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(StringRes.nfcTitle));
                builder.setMessage(getString(StringRes.nfcDisabled));
                builder.setPositiveButton(getString(StringRes.openSettings),  this::openNfcSettings);
                builder.setNegativeButton(getString(StringRes.cancel),  this::showNfcOffMessage);
                builder.show();
            }
        } else {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(StringRes.nfcTitle));
            builder.setMessage(getString(StringRes.nfcUnsupported));
            builder.setNegativeButton(getString(StringRes.cancel),  this::showNoNfcMessage);
            builder.show();
        }

    }

    private void startPassportOcr() {
        Intent passportOcrIntent = new Intent(this, PassportOcr.class);
        passportOcrIntent.putExtra("EXPORT_FACE", false);
        passportOcrIntent.putExtra("ID_TYPE", "passport");
        startActivityForResult(passportOcrIntent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3){
            if (resultCode == RESULT_OK) {
                try {
                    String rawData = ScanSession.getOcrResult();
                    JsonObject rawJson = JsonParser.parseString(rawData).getAsJsonObject();
                    if (rawJson.get("status").getAsString().equals("error")) {
                        String code = getJsonValue(rawJson, "code");
                        String description = getJsonValue(rawJson, "message");
                        returnErrorResult(description);
                    } else {
                        String result = String.format("{\"passport\": %s}", rawData);

                        birthDate = rawJson.get("data").getAsJsonObject().get("birthDate").getAsJsonObject().get("originalString").getAsString();
                        expiryDate = rawJson.get("data").getAsJsonObject().get("expiryDate").getAsJsonObject().get("originalString").getAsString();
                        passportNumber = rawJson.get("data").getAsJsonObject().get("passportNumber").getAsString();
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

    void startTimeout() {
        timeoutTimer = new CountDownTimer(1000L * timeoutPeriod, 1000L) {
            public void onTick(long millisUntilFinished) { }

            private void onRetryClick(DialogInterface dialogInterface, int i) {
                startTimeout();
            }

            public void onFinish() {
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

    private void restartVideo(MediaPlayer mediaPlayer) {
            videoView.start();
    }

    private class PassportReaderTask extends AsyncTask<Void, Void, Exception> {
        private IsoDep isoDep;
        private AccessKey accessKey;
        PassportData passportData = new PassportData();

        private PassportReaderTask(IsoDep isoDep, AccessKey bacKey) {
            this.isoDep = isoDep;
            this.accessKey = bacKey;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                isoDep.setTimeout(20000);
                IsoDepReader isoReader = IsoDepReader.open(isoDep);
                isoReader.connect();
                SecureChannelReader secureReader = new SecureChannelReader(isoReader, 0x100, 224, false, false);
                secureReader.initialize();
                //Read the SecurityInfos
                boolean chipAuthDone = false;
                try {
                    DataFile cardAccessFile = secureReader.readFile((short) 285);
                    SecurityObjectParser parser = new SecurityObjectParser(cardAccessFile);
                    for(SecurityInfo info : parser.getSecurityInfos()){
                        if(info instanceof ChipAuthInfo){
                            ChipAuthInfo s = (ChipAuthInfo) info;
                            secureReader.performChipAuth(accessKey, s.getOid(), ChipAuthInfo.getKeyId(s.getPublicKeyInfo()), null);
                            chipAuthDone = true;
                        }
                    }
                }catch(Exception e){
                    Log.w(tag2, e);
                }

                secureReader.setChipAuthDone(chipAuthDone);
                if(!chipAuthDone) {
                    try {
                        DataFile sod = secureReader.readFile((short) 286);
                        sod.read();
                    } catch (Exception e) {
                        secureReader.performActiveAuth(accessKey);
                    }
                }
                DataFile dg1 = secureReader.readFile((short) 257);
                Dg1Reader dg1Reader = new Dg1Reader(dg1);
                Dg1Record dg1Record = dg1Reader.parse();

                passportData.setSurname(dg1Record.getPrimaryId().replace("<", " ").trim());
                passportData.setGivenNames(dg1Record.getSecondaryId().replace("<", " ").trim());
                passportData.setNationality(dg1Record.getNationality());
                passportData.setGender(dg1Record.getGender().toString());
                passportData.setBirthDate(DateFormatter.format(dg1Record.getBirthDateRaw()));
                passportData.setExpiryDate(DateFormatter.format(dg1Record.getExpiryRaw()));
                passportData.setDocumentNumber(dg1Record.getDocumentNumber());
                passportData.setIssuingState(dg1Record.getIssuingState());
                passportData.setDocumentType(dg1Record.getDocumentType());

                DataFile dg2 = secureReader.readFile((short) 258);
                FaceReader faceReader = new FaceReader(dg2);
                List<FaceImage> faceImages = new ArrayList<>();
                for(FaceInfo faceInfo : faceReader.getFaceInfos()){
                    faceImages.addAll(faceInfo.getFaceImages());
                }
                if(!faceImages.isEmpty()){
                    FaceImage first = faceImages.get(0);
                    DecodedField decoded = FieldDecoder.decode(PassportNFC.this, first);
                    passportData.setPortraitA(decoded.getBitmap());
                    passportData.setPortraitB(decoded.getEncoded());
                }

                try {
                    DataFile dg3 = secureReader.readFile((short) 259);
                    FingerprintReader fingerprintReader = new FingerprintReader(dg3);
                    List<FingerprintInfo> frecords = fingerprintReader.getFingerprintInfos();
                    List<FingerprintImage> fingerprints = new ArrayList<>();
                    for (FingerprintInfo finfo : frecords) {
                        fingerprints.addAll(finfo.getFingerprintImages());
                    }
                    List<Bitmap> fingerprintBitmapStack = new ArrayList<>();
                    if(!fingerprints.isEmpty()){
                        for (FingerprintImage image : fingerprints) {
                            DecodedField decodedFingerprint = FieldDecoder.decode(PassportNFC.this, image);
                            fingerprintBitmapStack.add(decodedFingerprint.getBitmap());
                        }
                        passportData.setFingerprints(fingerprintBitmapStack);
                    }
                } catch (Exception e) {
                    Log.w(tag2, e);
                }

                try {
                    DataFile dg5 = secureReader.readFile((short) 261);
                    DisplayedImageReader imageReader = new DisplayedImageReader(dg5);

                    List<DataGroupEntry> secondaryEntries = imageReader.read();
                    if(!secondaryEntries.isEmpty()){
                        DataGroupEntry imageInfo = secondaryEntries.iterator().next();
                        DecodedField decodedImage = FieldDecoder.decode(PassportNFC.this, imageInfo);
                        passportData.setImageA(decodedImage.getBitmap());
                        passportData.setImageB(decodedImage.getEncoded());
                    }
                } catch (Exception e) {
                    Log.w(tag2, e);
                }

                try {
                    DataFile dg7 = secureReader.readFile((short) 263);
                    SignatureReader signatureReader = new SignatureReader(dg7);

                    List<DataGroupEntry> secondaryEntries = signatureReader.read();
                    if(!secondaryEntries.isEmpty()){
                        DataGroupEntry imageInfo = secondaryEntries.iterator().next();
                        DecodedField decodedImage = FieldDecoder.decode(PassportNFC.this, imageInfo);
                        passportData.setImageA(decodedImage.getBitmap());
                        passportData.setImageB(decodedImage.getEncoded());
                    }
                } catch (Exception e) {
                    Log.w(tag2, e);
                }


                try {
                    DataFile dg11 = secureReader.readFile((short) 267);
                    AdditionalDetailsReader profile = new AdditionalDetailsReader(dg11);
                    if (profile.hasData() > 0){
                        passportData.setPlaceOfBirth(profile.getPlaceOfBirth());
                        passportData.setAddress(profile.getAddress());
                        passportData.setTelephone(profile.getTelephone());
                        passportData.setProfession(profile.getProfession());
                        passportData.setTitle(profile.getTitle());
                        passportData.setPersonalSummary(profile.getPersonalSummary());
                        passportData.setProofOfCitizenship(profile.getProofOfCitizenship());
                        passportData.setOtherDocuments(profile.getOtherDocuments());
                        passportData.setPersonalNumberRaw(profile.getPersonalNumberRaw());
                        passportData.setCustodyInfo(profile.getCustodyInfo());
                        passportData.setFullDateOfBirth(profile.getFullDateOfBirth());
                        passportData.setOtherNames(profile.getOtherNames());
                        passportData.setPlaceOfIssue(profile.getPlaceOfIssue());
                        passportData.setTaxRecord(profile.getTaxRecord());
                    }
                } catch (Exception e) {
                    Log.w(tag2, e);
                }

                try {
                    DataFile dg15 = secureReader.readFile((short) 271);
                    ActiveAuthReader activeAuthReader = new ActiveAuthReader(dg15);
                    PublicKey aaKey = activeAuthReader.getPublicKey();

                    passportData.setPublicKey(aaKey);
                } catch (Exception e) {
                    Log.w(tag2, e);
                }
            } catch (Exception e) {
                return e;
            }
            return null;
        }

        private void onRetryClick(DialogInterface dialogInterface, int i) {
            startTimeout();
        }
        @Override
        protected void onPostExecute(Exception e) {

            if (e == null) {
                authenticated = true;
                cancelTimeout();
                PassportNFC.this.submitResult(passportData);
            } else {
                cancelTimeout();
                if(e instanceof AuthenticationException){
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

    public void submitResult(PassportData passportData){
        if (
                !AppUtils.apiClient.isConfigured()
        ){
            returnErrorResult(getResources().getString(StringRes.serviceNotConfigured));
        }
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(Object response) {
                String secondaryAuthResult = (String) response;
                JsonObject secondaryObj = JsonParser.parseString(secondaryAuthResult).getAsJsonObject();
                String secondaryStatus = getJsonValue(secondaryObj, "status");
                String secondaryMessage = getJsonValue(secondaryObj, "response_message");
                if (secondaryStatus != null && secondaryStatus.equals("error")) {
                    returnErrorResult(secondaryMessage);
                } else if (secondaryMessage != null && secondaryMessage.equals("success")) {
                    Gson gson = new Gson();
                    ResultPayload resultObj = new ResultPayload();
                    resultObj.setStatus("success");
                    resultObj.setMessage("SUCCESS");
                    resultObj.setCode("0");
                    resultObj.setData(passportData);

                    try {
                        String result;
                        if (encryptionEnabled && ScanSession.isEncryptionReady()) {
                            String byteResult = Encryptor.encrypt(
                                    gson.toJson(resultObj),
                                    ScanSession.getEncryptionKey(),
                                    ScanSession.getInitVector(),
                                    ScanSession.getSalt(),
                                    ScanSession.getKeySize(),
                                    ScanSession.getAlgorithm()
                            );
                            JsonObject encryptedObj = new JsonObject();
                            encryptedObj.addProperty("sessionId", ScanSession.getSessionId());
                            encryptedObj.addProperty("encryptedResult", byteResult);
                            result = encryptedObj.toString();
                        } else {
                            result = gson.toJson(resultObj);
                        }

                        returnSuccessResult(result);
                    } catch (Exception e) {
                        returnErrorResult("Failed parsing result, please try again");
                    }

                }
            }

            @Override
            public void onFailure(Exception ex) {
                returnErrorResult(ex.getMessage());
            }
        };

        String sessionData = passportData.getSessionData().replace("\n", "");
        Runnable runnable = () -> PassportNFC.this.sendPassportData(passportData, sessionData, callback);
        new Thread(runnable).start();

    }

}
