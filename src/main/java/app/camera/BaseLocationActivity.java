/*
 * Base activity that collects device location, tracks permission results, and reports outcomes
 * back to its caller. onCreate checks that the shared SDK client is ready, and starts location
 * lookup only if camera and audio permissions are already held. initLocation prefers Huawei Mobile
 * Services, falls back to Google Play services, and asks for location permission when needed. The
 * answer comes back through onRequestPermissionsResult under request code 112 (Huawei) or 111
 * (Google). The last known position is written as "lat,lng" into the static EkycSdk.location,
 * which getSdkInfo later reports. Results reach the caller through setResult; error and success
 * payloads are stored in ResultHolder.
 */
package app.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationServices;
import com.otaliastudios.cameraview.controls.Facing;

import core.ResultHolder;
import common.Strings;
import core.EkycSdk;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import core.EkycClient;


public abstract class BaseLocationActivity extends AppCompatActivity {

    /**
     * Serves as the context for alert dialogs. onBackPressed shows its exit prompt only once this
     * is set.
     */
    protected View view;
    protected Context context;
    protected Activity activity;
    protected com.google.android.gms.location.FusedLocationProviderClient googleLocationClient;
    protected FusedLocationProviderClient huaweiLocationClient;
    public String tag;

    /**
     * Holds a single progress dialog slot: showProgress replaces it, and hideProgressDialog
     * dismisses whatever it holds.
     */
    private ProgressDialog progressDialog;
    private final String[] requiredPermissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    /**
     * Resets the location to "0,0" before the asynchronous lookup. If no last location exists,
     * that value stays; otherwise latitude 10.5 and longitude 20.25 become "10.5,20.25".
     */
    private void requestHuaweiLocation() {
        EkycSdk.location = "0,0";
        huaweiLocationClient.getLastLocation().addOnSuccessListener(activity, new com.huawei.hmf.tasks.OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    Log.e(tag, "Latitude : " + location.getLatitude());
                    Log.e(tag, "Longitude : " + location.getLongitude());
                    EkycSdk.location = location.getLatitude() + "," + location.getLongitude();
                }
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void requestGoogleLocation() {
        EkycSdk.location = "0,0";
        googleLocationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    Log.d(tag, "Latitude : " + location.getLatitude());
                    Log.d(tag, "Longitude : " + location.getLongitude());
                    EkycSdk.location = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
                }
            }
        });
    }

    private String getAppPackageName() {
        return getApplicationContext().getPackageName();
    }

    /**
     * Used to pass a cancellation up the chain: the caller gets RESULT_CANCELED with the canceled
     * status and the current session id.
     */
    protected void returnCanceledResult() {
        Intent data = new Intent();
        data.putExtra("STATUS", getResources().getString(Strings.status_canceled));
        data.putExtra("MESSAGE", "");
        data.putExtra("SESSION_ID", EkycSdk.client.getSessionId());
        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * The message fills both the code and message fields of the JSON. The payload then goes
     * through returnSuccessResult, so the caller receives RESULT_OK with the success status and
     * reads the error from ResultHolder.
     */
    public void returnErrorResult(String message) {
        String messageFmt = "{\"status\": \"error\",\"code\": \"%s\",\"message\": \"%s\",\"sessionId\":\"%s\"}";
        EkycClient app = EkycSdk.client;
        // the SDK may not be initialized yet when an error is reported
        String sessionId = app != null ? app.getSessionId() : "";
        returnSuccessResult(String.format(messageFmt, message, message, sessionId));
    }

    /**
     * Only the status travels in the Intent; the payload itself is stored in ResultHolder for the
     * caller to read.
     */
    protected void returnSuccessResult(String message) {
        ResultHolder.save(message);
        Intent data = new Intent();
        data.putExtra("STATUS", getResources().getString(Strings.status_success));
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Builds an ampersand-joined key=value string. mobileServiceType is "hms" when Huawei services
     * report SUCCESS, otherwise "gms", even if Google services are absent.
     */
    protected String getSdkInfo() {
        final StringBuilder sb = new StringBuilder();
        sb.append("sdkVer=").append(getString(Strings.sdk_version)).append("&");
        sb.append("manufacturer=").append(Build.MANUFACTURER).append("&");
        sb.append("model=").append(Build.MODEL).append("&");
        sb.append("os=").append(Build.VERSION.RELEASE).append("&");
        sb.append("location=").append(EkycSdk.location).append("&");
        sb.append("applicationId=").append(getAppPackageName()).append("&");
        sb.append("mobileServiceType=").append(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS ? "hms" : "gms");
        Log.d(tag, "Detected Sdk Info: " + sb.toString());
        return sb.toString();
    }

    /**
     * The default OK button cancels and finishes the activity. Callers can replace it, as
     * onBackPressed does.
     */
    public AlertDialog.Builder buildAlertDialog(String title, String msg) {
        return new AlertDialog.Builder(view.getContext(), android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> cancelAndFinish(dialog, which));
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Any visible dialog is dismissed on the calling thread, while the new one is created on the
     * UI thread, so this can be called from camera callbacks.
     */
    public void showProgress(String title, String msg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        activity.runOnUiThread(() -> showProgressDialog(title, msg));
    }

    /**
     * Permission is requested only when both fine and coarse location are missing; holding either
     * one goes straight to the lookup.
     */
    protected void initLocation() {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            Log.e(tag, "HUAWEI!");
            huaweiLocationClient = LocationServices.getFusedLocationProviderClient(context);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 112);
            } else {
                requestHuaweiLocation();
            }
        } else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0) {
            Log.e(tag, "GOOGLE!");
            googleLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context);
            if (googleLocationClient != null) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 111);
                } else {
                    requestGoogleLocation();
                }
            }
        }
    }

    /**
     * Defaults to FRONT. Only "BACK", in any letter case such as "back", selects the back camera;
     * null or any other text stays FRONT.
     */
    public Facing parseCameraFacing(String camera) {
        Facing facing = Facing.FRONT;
        if (camera == null) {
            return facing;
        }
        if (camera.equalsIgnoreCase("BACK")) {
            facing = Facing.BACK;
        }
        return facing;
    }

    /**
     * If a child activity returns RESULT_CANCELED with the canceled status, this activity cancels
     * too, so the cancellation propagates to its own caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED && data != null) {
            String status = data.getStringExtra("STATUS");
            if (status != null && status.equals(getResources().getString(Strings.status_canceled))) {
                returnCanceledResult();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (view != null) {
            // The second setPositiveButton replaces the one set by buildAlertDialog, so choosing
            // yes returns a canceled result with session data instead of a bare cancel.
            buildAlertDialog(getString(Strings.exit_title), getString(Strings.exit_message))
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> confirmExit(dialog, which))
                    .setNegativeButton(android.R.string.no, (dialog, which) -> ignoreClick(dialog, which))
                    .create()
                    .show();
        } else {
            Log.d(tag, "Still waiting mView to be initialized");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = getClass().getSimpleName();
        activity = this;
        context = this;

        // Execution continues after returnErrorResult, so the permission check below still runs
        // even when the client is not ready.
        final EkycClient sdkApp = EkycSdk.client;
        if (sdkApp == null || !sdkApp.isReady()) {
            returnErrorResult("ObraRelApp is not initialized.");
        }

        // Location starts only if audio and camera permissions are already held. Otherwise
        // EkycSdk.location keeps its previous value.
        if (EkycSdk.hasPermissions(context, requiredPermissions)) {
            initLocation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideProgressDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A value of 0 is PERMISSION_GRANTED; both the coarse and fine entries must be granted, in
        // the order initLocation requested them.
        if (111 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == 0 && grantResults[1] == 0) {
                requestGoogleLocation();
            }
        } else if (112 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == 0 && grantResults[1] == 0) {
                requestHuaweiLocation();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets RESULT_CANCELED without an Intent, so the caller gets no status, message or session id.
     */
    private void cancelAndFinish(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void showProgressDialog(String title, String msg) {
        progressDialog = ProgressDialog.show(context, title, msg, true);
    }

    private void confirmExit(DialogInterface dialogInterface, int i) {
        returnCanceledResult();
    }

    private static void ignoreClick(DialogInterface dialogInterface, int i) {
        /*NOP*/
    }
}
