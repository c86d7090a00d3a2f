/*
 * Runs eKYC as a chain of child activities and returns one combined JSON result. onCreate reads
 * the options from intent extras, requires COUNTRY_CODE and ID_TYPE, and starts ID capture once
 * camera and audio permissions are held. A successful ID step (request 1, or 3 for passport) keeps
 * its JSON in resultJson and launches face liveness (request 2); each child's JSON is read from
 * ResultHolder. The face result is merged into resultJson, given verdict fields such as
 * ekycSuccess and isPending, optionally encrypted and returned. Errors, cancels and parse failures
 * end through returnErrorResult or returnCanceledResult.
 */
package com.obrarel.ekyc110.ekyc;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import app.camera.BaseLocationActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAuto;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingHMS;
import com.obrarel.ekyc110.ocr.MyKadOcr;
import com.obrarel.ekyc110.ocr.PassportOcr;

import core.LayoutRes;
import core.ResultHolder;
import core.ViewIdRes;

import com.google.android.gms.common.GoogleApiAvailability;

import core.EkycSdk;
import util.ResultEncryptor;

import java.util.Objects;

public class Ekyc extends BaseLocationActivity
{
    /**
     * Error text returned when a child step ends without RESULT_OK and no other outcome applies.
     */
    private static final String STEP_ENDED_WITHOUT_RESULT = "The step ended without a result";
    /**
     * Holds the ID step's JSON, set when request 1 or 3 succeeds and later extended with the face
     * result; request 2 relies on it already holding the ID JSON.
     */
    private String resultJson;
    private boolean debug = false;

    private boolean autoCapture;
    private boolean exportFace;
    private boolean faceAuto;
    private String countryCode;
    private String idType;
    /**
     * Replaced in onCreate by the CAMERA_FACING extra, which is null when the caller leaves it
     * out; the value is passed on to the face step.
     */
    private String cameraFacing = "FRONT";
    private boolean activeLiveness = false;
    private boolean encryption = false;
    /**
     * Both permissions must be held before ID capture starts; the same array is used to check them
     * and to request them.
     */
    private final String[] requiredPermissions = { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA };

    /**
     * Picks the face activity by the services available. Google Play services comes first (status
     * 0 is success), then Huawei Mobile Services, and otherwise the Auto activity is used anyway.
     * Request code 2 routes the outcome to the face branch of onActivityResult.
     */
    private void launchLivenessCheck()
    {
        Intent faceIntent;
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0)
        {
            faceIntent = new Intent(Ekyc.this, FaceLivenessMatchingAuto.class);
        }
        else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(Ekyc.this) == ConnectionResult.SUCCESS)
        {
            faceIntent = new Intent(Ekyc.this, FaceLivenessMatchingHMS.class);
        }
        else
        {
            faceIntent = new Intent(Ekyc.this, FaceLivenessMatchingAuto.class);
        }

        faceIntent.putExtra("EXPORT_FACE", exportFace);
        faceIntent.putExtra("CAMERA_FACING", cameraFacing);
        faceIntent.putExtra("ACTIVATE_ACTIVE_LIVENESS", activeLiveness);
        startActivityForResult(faceIntent, 2);
    }

    /**
     * Chooses the ID capture activity. MYS with ID goes to MyKadOcr as "mykad" (request 1, with
     * AUTO_CAPTURE only when enabled). PASSPORT goes to PassportOcr for any country (request 3).
     * Every other pair goes to MyKadOcr with a composed type. countryCode and idType are non-null
     * here because onCreate returns early otherwise.
     */
    private void startIdCapture()
    {
        Intent i;
        String idClass;
        if (countryCode.equalsIgnoreCase("MYS") && idType.equalsIgnoreCase("ID"))
        {
            idClass = "mykad";
            i = new Intent(Ekyc.this, MyKadOcr.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            if (autoCapture)
            {
                i.putExtra("AUTO_CAPTURE", true);
            }
            i.putExtra("EXPORT_FACE", exportFace);
            i.putExtra("ID_TYPE", idClass);
            startActivityForResult(i, 1);
        }
        else if (idType.equalsIgnoreCase("PASSPORT"))
        {
            idClass = "passport";
            i = new Intent(Ekyc.this, PassportOcr.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            i.putExtra("EXPORT_FACE", exportFace);
            i.putExtra("ID_TYPE", idClass);
            startActivityForResult(i, 3);
        }
        else
        {
            // Example: country "ABC" and type "DL" give "abc_dl".
            idClass = countryCode.toLowerCase() + "_" + idType.toLowerCase();
            i = new Intent(Ekyc.this, MyKadOcr.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            i.putExtra("EXPORT_FACE", exportFace);
            i.putExtra("ID_TYPE", idClass);
            startActivityForResult(i, 1);
        }


    }

    /**
     * Returns the named member as an object, or null when the parent is null, the key is absent or
     * the member is not an object; in that last case getAsJsonObject throws and the exception is
     * swallowed.
     */
    private JsonObject getJsonObject(JsonObject json, String objName)
    {
        if (json == null)
        {
            return null;
        }

        if (json.has(objName) == false)
        {
            return null;
        }

        try
        {
            return json.get(objName).getAsJsonObject();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Returns the named member as a string, or null when the parent is null, the key is absent or
     * the member cannot be read as a string (an object, an array or JSON null). Numbers and
     * booleans come back as their text.
     */
    private String getJsonString(JsonObject json, String objName)
    {
        if (json == null)
        {
            return null;
        }

        if (json.has(objName) == false)
        {
            return null;
        }

        try
        {
            return json.get(objName).getAsString();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Dispatches on the request code: 1 is MyKad-style ID, 3 is passport and 2 is face liveness.
     * Children pass their JSON through ResultHolder, so data is read only for the face step's
     * STATUS on failure. The outer try turns any exception, including those from missing fields,
     * into a parse-failure error.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        try
        {
            if (requestCode == 1)
            {
                if (resultCode == RESULT_OK)
                {
                    String result = ResultHolder.getResult();

                    if (debug)
                    {
                        Log.e(tag, "RESULT: " + result);
                    }

                    // parseString throws on malformed text and getAsJsonObject throws on a
                    // non-object root; both reach the outer catch.
                    JsonObject resultObj = JsonParser.parseString(result).getAsJsonObject();

                    boolean errorExist = false;
                    String code = "";
                    String message = "";

                    // A top-level status is optional here; when it is "error", the step's message
                    // is returned and the per-side checks are skipped.
                    if (resultObj.has("status"))
                    {
                        if (resultObj.get("status").getAsString().equals("error"))
                        {
                            errorExist = true;

                            code = getJsonString(resultObj, "code");
                            message = getJsonString(resultObj, "message");
                        }
                    }

                    if (errorExist)
                    {
                        returnErrorResult(message);
                        return;
                    }

                    // idFront must exist with a status; if it is missing, frontIdStatus is null
                    // and the equals call below throws into the outer catch.
                    JsonObject idFrontObj = getJsonObject(resultObj, "idFront");

                    String frontIdStatus = getJsonString(idFrontObj, "status");

                    String backIdStatus = "";
                    JsonObject idBackObj = null;
                    // idBack is optional; when it is absent idBackObj stays null and only the
                    // front is checked.
                    if (resultObj.has("idBack"))
                    {
                        idBackObj = getJsonObject(resultObj, "idBack");

                        backIdStatus = getJsonString(idBackObj, "status");
                    }

                    // A front error is reported before any back error.
                    if (frontIdStatus.equals("error"))
                    {
                        code = getJsonString(idFrontObj, "code");
                        message = getJsonString(idFrontObj, "message");

                        returnErrorResult(message);
                        return;
                    }
                    else
                    {
                        if (idBackObj != null)
                        {
                            if (backIdStatus.equals("error"))
                            {
                                code = getJsonString(idBackObj, "code");
                                message = getJsonString(idBackObj, "message");

                                returnErrorResult(message);
                                return;
                            }
                        }
                    }
                    // idFront.data must exist. If it wraps its fields in frontID, that inner
                    // object replaces data and result is re-serialised, so later reads of
                    // idFront.data.isValid find the value. Example:
                    // {"data":{"frontID":{"isValid":true}}} becomes {"data":{"isValid":true}}.
                    JsonObject idFrontObjData = idFrontObj.get("data").getAsJsonObject();
                    if (idFrontObjData.has("frontID")) {
                        JsonObject idFrontConvert = idFrontObjData.get("frontID").getAsJsonObject().deepCopy();
                        idFrontObj.remove("data");
                        idFrontObj.add("data", idFrontConvert);
                        result =  resultObj.toString();
                    }
                    // Trimmed so that appending the face JSON later leaves a "}{" seam that can be
                    // merged.
                    resultJson = result.trim();

                    launchLivenessCheck();
                }
                else if (!isFinishing())
                {
                    // A cancel with its status was already returned by the base class.
                    returnErrorResult(STEP_ENDED_WITHOUT_RESULT);
                }
            }
            else if (requestCode == 3) // Passport
            {
                if (resultCode == RESULT_OK)
                {
                    String result = ResultHolder.getResult();

                    JsonObject resultObj = JsonParser.parseString(result).getAsJsonObject();

                    boolean errorExist = false;
                    String code = "";
                    String message = "";
                    // Unlike the ID branch, status is read without a has check, so a result
                    // without it throws into the outer catch.
                    if (resultObj.get("status").getAsString().equals("error"))
                    {
                        errorExist = true;
                        code = getJsonString(resultObj, "code");
                        message = getJsonString(resultObj, "message");
                    }

                    if (errorExist)
                    {
                        returnErrorResult(message);
                        return;
                    }

                    // Wraps the whole passport result under one key, so
                    // {"status":...,"data":{...}} becomes {"passport":
                    // {"status":...,"data":{...}}}. The face branch later reads
                    // passport.data.validCheckDigits.
                    resultJson = String.format("{\"" + "passport" + "\": %s}", result)
                            .trim();

                    launchLivenessCheck();
                }
                else if (!isFinishing())
                {
                    // Same rule as the ID branch: nothing is returned here if the activity is
                    // already finishing.
                    returnErrorResult(STEP_ENDED_WITHOUT_RESULT);
                }
            }
            else if (requestCode == 2)
            {
                if (resultCode == RESULT_OK)
                {
                    String result = ResultHolder.getResult();

                    JsonObject resultObj = JsonParser.parseString(result).getAsJsonObject();

                    boolean errorExist = false;
                    String code = "";
                    String message = "";

                    if (resultObj.has("status"))
                    {
                        if (resultObj.get("status").getAsString().equals("error"))
                        {
                            errorExist = true;
                            code = getJsonString(resultObj, "code");
                            message = getJsonString(resultObj, "message");
                        }
                    }

                    if (errorExist)
                    {
                        returnErrorResult(message);
                        return;
                    }

                    // Both objects are expected; if either is missing, its status is null and the
                    // equals checks below throw into the outer catch.
                    JsonObject matchingResult = getJsonObject(resultObj, "matchingResult");
                    JsonObject livenessResult = getJsonObject(resultObj, "livenessResult");

                    String matchingStatus = getJsonString(matchingResult, "status");
                    String livenessStatus = getJsonString(livenessResult, "status");
                    // Matching errors are checked first, so when both checks fail the matching
                    // message is returned.
                    if (matchingStatus.equals("error"))
                    {
                        code = getJsonString(matchingResult, "code");
                        message = getJsonString(matchingResult, "message");

                        returnErrorResult(message);
                        return;
                    }
                    else if (livenessStatus.equals("error"))
                    {
                        code = getJsonString(livenessResult, "code");
                        message = getJsonString(livenessResult, "message");

                        returnErrorResult(message);
                        return;
                    }

                    // Joins the ID JSON and the face JSON as text, then replaces every "}{" or "}
                    // {" with a comma so the two objects become one. Example: {"idFront":{...}}
                    // plus {"matchingResult":{...}} gives
                    // {"idFront":{...},"matchingResult":{...}}.
                    resultJson += result.trim();

                    resultJson = resultJson.replace("}{", ",");
                    resultJson = resultJson.replace("} {", ",");

                    try
                    {
                        // From here a failure, such as a missing field, goes to the inner catch,
                        // which returns the same message as the outer one.
                        JsonObject resultObjFinal = JsonParser.parseString(resultJson).getAsJsonObject();

                        boolean isEkycPending = false;
                        // Passport verdict: ekycSuccess needs valid check digits, a face match and
                        // liveness. Here ekycAcceptanceStatus must be present; a missing value
                        // throws into the inner catch.
                        if (idType.equalsIgnoreCase("PASSPORT"))
                        {
                            JsonObject matchingResultData = getJsonObject(matchingResult, "data");
                            resultObjFinal.addProperty("livenessDetected", matchingResultData.get("livenessDetected").getAsBoolean());
                            resultObjFinal.addProperty("faceIsMatch", matchingResultData.get("faceIsMatch").getAsBoolean());


                            JsonObject passportObj = getJsonObject(resultObjFinal, "passport");
                            JsonObject passportData = getJsonObject(passportObj, "data");
                            resultObjFinal.addProperty("passportIsValid", passportData.get("validCheckDigits").getAsBoolean());

                            resultObjFinal.addProperty("ekycSuccess", passportData.get("validCheckDigits").getAsBoolean() &&
                                    matchingResultData.get("faceIsMatch").getAsBoolean() &&
                                    matchingResultData.get("livenessDetected").getAsBoolean());

                            // Pending means a successful eKYC whose acceptance status is 2.
                            // Example: all three checks true with status 2 give ekycSuccess true
                            // and isPending true; the same checks with status 1 give isPending
                            // false.
                            isEkycPending = (resultObjFinal.get("ekycSuccess").getAsBoolean() && (matchingResultData.get("ekycAcceptanceStatus").getAsInt() == 2));
                        }
                        else if (countryCode.equalsIgnoreCase("MYS") && idType.equalsIgnoreCase("ID"))
                        {
                            // The MyKad verdict needs idFront.data and idBack.data, both with
                            // isValid, plus a face match and liveness; a missing back side throws
                            // into the inner catch.
                            JsonObject matchingResultData = getJsonObject(matchingResult, "data");
                            resultObjFinal.addProperty("livenessDetected", matchingResultData.get("livenessDetected").getAsBoolean());
                            resultObjFinal.addProperty("faceIsMatch", matchingResultData.get("faceIsMatch").getAsBoolean());

                            JsonObject idFrontResult = getJsonObject(resultObjFinal, "idFront");
                            JsonObject idFrontData = getJsonObject(idFrontResult, "data");
                            resultObjFinal.addProperty("idFrontIsValid", idFrontData.get("isValid").getAsBoolean());

                            JsonObject idBackResult = getJsonObject(resultObjFinal, "idBack");
                            JsonObject idBackData = getJsonObject(idBackResult, "data");
                            resultObjFinal.addProperty("idBackIsValid", idBackData.get("isValid").getAsBoolean());

                            resultObjFinal.addProperty("ekycSuccess", idFrontData.get("isValid").getAsBoolean() &&
                                    idBackData.get("isValid").getAsBoolean() &&
                                    matchingResultData.get("faceIsMatch").getAsBoolean() &&
                                    matchingResultData.get("livenessDetected").getAsBoolean());

                            isEkycPending = (resultObjFinal.get("ekycSuccess").getAsBoolean() && (matchingResultData.get("ekycAcceptanceStatus").getAsInt() == 2));
                        }
                        else
                        {
                            // For other ID types the back side is optional, and
                            // ekycAcceptanceStatus is checked with has before use, so its absence
                            // gives isPending false.
                            JsonObject matchingResultData = getJsonObject(matchingResult, "data");
                            resultObjFinal.addProperty("livenessDetected", matchingResultData.get("livenessDetected").getAsBoolean());
                            resultObjFinal.addProperty("faceIsMatch", matchingResultData.get("faceIsMatch").getAsBoolean());
                            boolean ekycSuccess = false;

                            JsonObject idFrontResult = getJsonObject(resultObjFinal, "idFront");
                            JsonObject idFrontData = getJsonObject(idFrontResult, "data");
                            resultObjFinal.addProperty("idFrontIsValid", idFrontData.get("isValid").getAsBoolean());

                            JsonObject idBackResult = null;
                            String idBackStatus = "";
                            if (resultObjFinal.has("idBack"))
                            {
                                idBackResult = getJsonObject(resultObjFinal, "idBack");
                                idBackStatus = getJsonString(idBackResult, "status");
                            }

                            // A back side counts only when it is present and its status is not
                            // "error"; otherwise idBackIsValid is written as JSON null and the
                            // verdict uses the front alone.
                            if (idBackResult != null && (!idBackStatus.equals("error")))
                            {
                                JsonObject idBackData = getJsonObject(idBackResult, "data");
                                resultObjFinal.addProperty("idBackIsValid", idBackData.get("isValid").getAsBoolean());

                                ekycSuccess = (idFrontData.get("isValid").getAsBoolean() &&
                                        idBackData.get("isValid").getAsBoolean() &&
                                        matchingResultData.get("faceIsMatch").getAsBoolean() &&
                                        matchingResultData.get("livenessDetected").getAsBoolean());
                            }
                            else
                            {
                                resultObjFinal.add("idBackIsValid", null);
                                ekycSuccess = (idFrontData.get("isValid").getAsBoolean() &&
                                        matchingResultData.get("faceIsMatch").getAsBoolean() &&
                                        matchingResultData.get("livenessDetected").getAsBoolean());
                            }

                            resultObjFinal.addProperty("ekycSuccess", ekycSuccess);

                            isEkycPending = (resultObjFinal.get("ekycSuccess").getAsBoolean() &&
                                    (matchingResultData.has("ekycAcceptanceStatus") && matchingResultData.get("ekycAcceptanceStatus").getAsInt() == 2));
                        }

                        // Added in every branch, so each successful reply carries isPending.
                        resultObjFinal.addProperty("isPending", isEkycPending);

                        // Strip the acceptance status from the merged result before returning it
                        JsonObject matchingResultData = getJsonObject(getJsonObject(resultObjFinal, "matchingResult"), "data");
                        // Removal comes after isPending is computed, because that reads
                        // ekycAcceptanceStatus. matchingResult.data must exist in the merged
                        // object, or the has call throws into the inner catch.
                        if (matchingResultData.has("ekycAcceptanceStatus"))
                        {
                            matchingResultData.remove("ekycAcceptanceStatus");
                        }

                        // livenessResult.data must exist as well. The local matchingResult used
                        // below comes from a separate parse, so these removals do not touch it.
                        JsonObject livenessResultData = getJsonObject(getJsonObject(resultObjFinal, "livenessResult"), "data");
                        if (livenessResultData.has("ekycAcceptanceStatus"))
                        {
                            livenessResultData.remove("ekycAcceptanceStatus");
                        }

                        // Encrypts only when IF_ENCRYPTION was set and ResultHolder reports it is
                        // ready; otherwise the plain merged JSON is returned.
                        if (encryption  && ResultHolder.isEncryptionReady())
                        {
                            // sessionId comes from the top level of matchingResult and is null
                            // when absent.
                            String sessionId = getJsonString(matchingResult, "sessionId");

                            String jsonString = resultObjFinal.toString();

                            // The key, IV, salt, algorithm and transformation all come from
                            // ResultHolder.
                            String encryptedResult = ResultEncryptor.encrypt(jsonString, ResultHolder.getKey(), ResultHolder.getIv(), ResultHolder.getSalt(), ResultHolder.getAlgorithm(), ResultHolder.getTransformation());

                            // The encrypted reply shows only sessionId in clear, next to the
                            // encrypted JSON.
                            JsonObject finalResult = new JsonObject();
                            finalResult.addProperty("sessionId", sessionId);
                            finalResult.addProperty("encryptedResult", encryptedResult);

                            returnSuccessResult(finalResult.toString());
                        }
                        else
                        {
                            String sessionId = getJsonString(matchingResult, "sessionId");

                            // In the plain reply, sessionId is added to the merged object itself.
                            resultObjFinal.addProperty("sessionId", sessionId);

                            returnSuccessResult(resultObjFinal.toString());
                        }


                    }
                    catch (Exception ex0)
                    {
                        // A failure while enriching (such as a missing field) ends the flow with an error.
                        ex0.printStackTrace();
                        returnErrorResult("Failed parsing result, please try again");
                    }
                }
                else
                {
                    // Objects.equals copes with a null STATUS extra. Anything other than CANCELLED
                    // ends the flow with an error.
                    String status = "";
                    // data may be null when a child ends without a result, so STATUS is read only
                    // when the intent exists.
                    if (data != null) {
                        status = data.getStringExtra("STATUS");
                    }

                    if (Objects.equals(status, "CANCELLED"))
                    {
                        returnCanceledResult();
                    }
                    else
                    {
                        Log.e(tag, "Something is wrong here.");
                        returnErrorResult(STEP_ENDED_WITHOUT_RESULT);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Catches failures from every branch, including missing-field errors in the ID and
            // passport steps, and ends the flow with one generic message.
            ex.printStackTrace();
            returnErrorResult("Failed parsing result, please try again");
        }
    }

    /**
     * Reads the options from the extras, with MYKAD_AUTO setting autoCapture. It then either
     * starts ID capture at once or requests permissions and continues in
     * onRequestPermissionsResult. Without COUNTRY_CODE or ID_TYPE it returns an error before any
     * capture starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_ekyc);
        view = findViewById(ViewIdRes.ekyc_view);

        autoCapture = getIntent().getBooleanExtra("MYKAD_AUTO", false);
        exportFace = getIntent().getBooleanExtra("EXPORT_FACE", false);
        faceAuto = getIntent().getBooleanExtra("FACE_AUTO", true);
        countryCode = getIntent().getStringExtra("COUNTRY_CODE");
        idType = getIntent().getStringExtra("ID_TYPE");
        cameraFacing = getIntent().getStringExtra("CAMERA_FACING");
        activeLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        encryption = getIntent().getBooleanExtra("IF_ENCRYPTION", false);

        if (countryCode == null || idType == null)
        {
            returnErrorResult("Missing Parameter");
            return;
        }

        if (EkycSdk.hasPermissions(context, requiredPermissions))
        {
            startIdCapture();
        }
        else
        {
            // Request code 10 is the one onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(Ekyc.this, requiredPermissions, 10);
        }
    }

    /**
     * Re-checks both permissions instead of reading grantResults, so denying either one ends with
     * the permissions error; other request codes are ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10)
        {
            try
            {
                if (EkycSdk.hasPermissions(context, requiredPermissions))
                {
                    startIdCapture();
                }
                else
                {
                    returnErrorResult("Missing Camera & Record Audio Permissions");
                }
            }
            catch (Exception ex)
            {
                // Any exception while starting capture also ends the flow with an error.
                ex.printStackTrace();
                returnErrorResult("Failed getting permissions, please try again");
            }
        }
    }
}
