/*
 * Capacitor plugin named FacialAuth whose verify method makes sure the camera permission is
 * granted and then launches FacialAuthActivity for a result. Capacitor routes both the permission
 * answer and the activity result back to annotated callbacks together with the same call. The
 * result callback maps the returned outcome string to a resolve, or to a rejection with a fixed
 * code.
 */
package za.co.welsario.facialauth;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The alias "camera" is the name used for CAMERA in the permission state checks and requests
 * below.
 */
@CapacitorPlugin(
    name = "FacialAuth",
    permissions = {
        @Permission(
            alias = "camera",
            strings = { Manifest.permission.CAMERA }
        )
    }
)
public class FacialAuthPlugin extends Plugin {

    @PluginMethod
    public void verify(PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            // Capacitor calls cameraPermissionCallback, named by this string, with this same call
            // once the user answers.
            requestPermissionForAlias("camera", call, "cameraPermissionCallback");
            return;
        }
        launchAuth(call);
    }

    @PermissionCallback
    private void cameraPermissionCallback(PluginCall call) {
        // Checked again because the user may have denied the request.
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            call.reject("Camera permission is required for facial recognition.", "3");
            return;
        }
        launchAuth(call);
    }

    private void launchAuth(PluginCall call) {
        Intent intent = new Intent(getContext(), FacialAuthActivity.class);
        intent.putExtra(
            FacialAuthActivity.EXTRA_ALLOW_FINGERPRINT,
            Boolean.TRUE.equals(call.getBoolean("allowFingerprintFallback", false))
        );
        // "verifyResult" names the callback that receives this call together with the activity's
        // result.
        startActivityForResult(call, intent, "verifyResult");
    }

    @ActivityCallback
    private void verifyResult(PluginCall call, ActivityResult result) {
        // Returns without action when no call is passed in.
        if (call == null) {
            return;
        }
        // A result code other than OK, or missing data, is reported as a cancel with code "16".
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("Facial recognition cancelled.", "16");
            return;
        }

        String status = result.getData().getStringExtra(FacialAuthActivity.EXTRA_RESULT);
        // A success resolves with no data. use_fingerprint rejects with code USE_FINGERPRINT and
        // no_face with "10". cancel, or any other value, rejects with "16".
        if (FacialAuthActivity.RESULT_SUCCESS.equals(status)) {
            call.resolve();
        } else if (FacialAuthActivity.RESULT_USE_FINGERPRINT.equals(status)) {
            call.reject("Use fingerprint", "USE_FINGERPRINT");
        } else if (FacialAuthActivity.RESULT_NO_FACE.equals(status)) {
            call.reject("Could not detect a face.", "10");
        } else {
            call.reject("Facial recognition cancelled.", "16");
        }
    }
}
