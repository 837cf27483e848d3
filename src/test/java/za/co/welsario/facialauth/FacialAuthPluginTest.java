/*
 * Drives FacialAuth verify through the bridge and checks each step: the camera permission prompt,
 * launching FacialAuthActivity for a result with the fallback flag, and turning each screen result
 * into the page's answer. screen waits until the plugin has launched the activity and removes that
 * launch from Robolectric's queue. answerCamera answers the pending permission request the way the
 * system would. Tests then deliver a result to the host activity and read what the page received
 * with answer.
 */
package za.co.welsario.facialauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import app.fenveria.co.za.AppTest;

public class FacialAuthPluginTest extends AppTest {

    /** The screen that verify opens, once the call has reached it. */
    private ShadowActivity.IntentForResult screen() {
        // peek waits without consuming; the get below removes the launch, so the next loop
        // iteration sees only the next one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacialAuthActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private void answerCamera(int grant) {
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Grants in the shadow application before delivering the answer, so that the permission
        // state the app reads matches the answer sent.
        if (grant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { grant });
    }

    @Test
    public void cameraRefusedRejectsWithCode3() {
        // No permission is granted beforehand, so verify must ask for the camera first; a refusal
        // is rejected with code "3".
        String id = call("FacialAuth", "verify", "{}");
        answerCamera(PackageManager.PERMISSION_DENIED);
        String answer = answer(id);
        assertTrue(answer, answer.contains("\"message\":\"Camera permission is required for facial recognition.\""));
        assertTrue(answer, answer.contains("\"code\":\"3\""));
    }

    @Test
    public void cameraGrantedOpensTheScreenWithTheFallbackFlag() {
        // The option true must reach the screen as EXTRA_ALLOW_FINGERPRINT.
        call("FacialAuth", "verify", "{\"allowFingerprintFallback\":true}");
        answerCamera(PackageManager.PERMISSION_GRANTED);
        assertTrue(screen().intent.getBooleanExtra(FacialAuthActivity.EXTRA_ALLOW_FINGERPRINT, false));
    }

    @Test
    public void eachResultOfTheScreenReachesThePage() {
        // Granted up front, so each verify below goes straight to the screen without a prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Each row pairs a screen result with the text the page must receive. The null row is a
        // screen closed with RESULT_CANCELED and no data, which must be answered like an explicit
        // cancel, with code "16". USE_FINGERPRINT is a rejection whose code is the text itself.
        String[][] cases = {
            { FacialAuthActivity.RESULT_SUCCESS, "\"success\":true" },
            { FacialAuthActivity.RESULT_USE_FINGERPRINT, "{\"message\":\"Use fingerprint\",\"code\":\"USE_FINGERPRINT\"" },
            { FacialAuthActivity.RESULT_NO_FACE, "{\"message\":\"Could not detect a face.\",\"code\":\"10\"" },
            { FacialAuthActivity.RESULT_CANCEL, "{\"message\":\"Facial recognition cancelled.\",\"code\":\"16\"" },
            { null, "{\"message\":\"Facial recognition cancelled.\",\"code\":\"16\"" },
        };
        for (String[] result : cases) {
            String id = call("FacialAuth", "verify", "{}");
            ShadowActivity.IntentForResult started = screen();
            // The default here is true, so this fails if the extra is absent: the plugin must send
            // false explicitly when the option is omitted.
            assertFalse(started.intent.getBooleanExtra(FacialAuthActivity.EXTRA_ALLOW_FINGERPRINT, true));
            if (result[0] == null) {
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            } else {
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                    new Intent().putExtra(FacialAuthActivity.EXTRA_RESULT, result[0]));
            }
            // Callback ids rise with each call, so this waits for this iteration's answer and not
            // an earlier one.
            String answer = answer(id);
            assertTrue(answer, answer.contains(result[1]));
        }
    }
}
