/*
 * Tests the face-scanning screen under Robolectric with ShadowFrameSession in place of the
 * camera's capture session, so each test decides frame by frame whether a face is seen. scan
 * grants the camera, registers a front camera, opens the screen and waits until the screen has
 * started its repeating capture. A test then feeds frames, advances the main looper's clock to
 * pass timeouts, and reads the result string from the finishing activity. The cases cover success,
 * the 8-second no-face timeout with and without the fingerprint option, a pause while the camera
 * is still opening, cancel and back, and missing permission or front camera.
 */
package za.co.welsario.facialauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.fenveria.co.za.AppTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFrameSession.class)
public class FacialAuthActivityTest {

    private ActivityController<FacialAuthActivity> controller;
    private FacialAuthActivity activity;

    /**
     * Registers camera id "1" with the given lens facing, reporting support for detecting at most
     * one face.
     */
    private void addCamera(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 1);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("1", characteristics);
    }

    /** Opens the screen with the camera granted and a front camera, as the plugin does, until frames come. */
    private void scan(boolean allowFingerprintFallback) {
        // Only the first scan in a test sets up the permission and camera; a second scan reuses
        // them instead of adding camera "1" again.
        if (activity == null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            addCamera(CameraCharacteristics.LENS_FACING_FRONT);
        }
        // Clears the previous screen's captured session so that streaming() waits for the new
        // screen's own repeating request.
        ShadowFrameSession.reset();
        open(allowFingerprintFallback);
        // The camera is opened off the test thread, so this polls until the capture callback has
        // been registered.
        AppTest.waitFor(ShadowFrameSession::streaming);
        assertTrue(ShadowFrameSession.streaming());
    }

    /**
     * The preview gets a SurfaceTexture after create, when its TextureView exists, and before the
     * screen is started and resumed.
     */
    private void open(boolean allowFingerprintFallback) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacialAuthActivity.class)
            .putExtra(FacialAuthActivity.EXTRA_ALLOW_FINGERPRINT, allowFingerprintFallback);
        controller = Robolectric.buildActivity(FacialAuthActivity.class, intent).create();
        activity = controller.get();
        ((TextureView) activity.findViewById(R.id.facial_preview)).setSurfaceTexture(new SurfaceTexture(0));
        controller.start().resume().visible();
    }

    /**
     * Finds the looper of the screen's "FacialAuthCamera" thread; get() throws if that thread has
     * not been started yet.
     */
    private Looper cameraLooper() {
        return ShadowLooper.getAllLoopers().stream()
            .filter(looper -> looper.getThread().getName().equals("FacialAuthCamera")).findFirst().get();
    }

    /**
     * Moves Robolectric's main looper clock forward, running every delayed task that falls due,
     * with no real waiting.
     */
    private void waitMillis(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits for the screen to finish, requires RESULT_OK, and returns the result string from
     * EXTRA_RESULT.
     */
    private String result() {
        AppTest.waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra(FacialAuthActivity.EXTRA_RESULT);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.facial_status)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void aFaceInThreeFramesInARowSucceeds() {
        // The frames are face, face, none, face, face, face. The empty third frame breaks the run,
        // so after the fifth frame only two faces in a row have been seen and the status still
        // reads scanning. The sixth frame makes three in a row.
        scan(false);
        ShadowFrameSession.frame(true);
        ShadowFrameSession.frame(true);
        ShadowFrameSession.frame(false);
        ShadowFrameSession.frame(true);
        ShadowFrameSession.frame(true);
        assertEquals(activity.getString(R.string.facial_auth_scanning), status());
        ShadowFrameSession.frame(true);
        assertEquals(activity.getString(R.string.facial_auth_success), status());
        assertEquals(View.VISIBLE, visibility(R.id.facial_check));
        assertEquals(View.GONE, visibility(R.id.facial_spinner));
        assertEquals(View.GONE, visibility(R.id.facial_cancel));
        // The success result is checked only after this 700 ms pause.
        waitMillis(700);
        assertEquals(FacialAuthActivity.RESULT_SUCCESS, result());
    }

    @Test
    public void noFaceWithin8SecondsReturnsNoFaceWithoutTheFallback() {
        scan(false);
        // With no face frames at all, the 8-second timeout switches the status to no face; without
        // the fallback, the fingerprint button stays hidden.
        waitMillis(8000);
        assertEquals(activity.getString(R.string.facial_auth_no_face), status());
        assertEquals(View.GONE, visibility(R.id.facial_fingerprint));
        // Faces arriving after the timeout do not turn the outcome into success; 1400 ms later the
        // screen ends with no face.
        ShadowFrameSession.frame(true);
        ShadowFrameSession.frame(true);
        ShadowFrameSession.frame(true);
        waitMillis(1400);
        assertEquals(FacialAuthActivity.RESULT_NO_FACE, result());
    }

    @Test
    public void noFaceWithTheFallbackWaitsForTheFingerprintChoice() {
        scan(true);
        waitMillis(8000);
        assertEquals(activity.getString(R.string.facial_auth_no_face), status());
        assertEquals(View.VISIBLE, visibility(R.id.facial_fingerprint));
        // Pausing and resuming after the no-face state must not start a new capture. The camera
        // thread is drained and the session is checked to still be empty.
        ShadowFrameSession.reset();
        controller.pause().resume();
        shadowOf(cameraLooper()).idle();
        assertFalse(ShadowFrameSession.streaming());
        // Even a full minute later the screen keeps waiting, since with the fallback only the
        // user's choice ends it.
        waitMillis(60000);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.facial_fingerprint).performClick();
        assertEquals(FacialAuthActivity.RESULT_USE_FINGERPRINT, result());
    }

    @Test
    public void aCameraStillOpeningWhenTheScreenPausesIsClosed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCamera(CameraCharacteristics.LENS_FACING_FRONT);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacialAuthActivity.class);
        controller = Robolectric.buildActivity(FacialAuthActivity.class, intent).create().start().resume();
        // The camera thread is held, so the camera's open reaches it only after the pause has closed the camera.
        shadowOf(cameraLooper()).pause();
        TextureView preview = controller.get().findViewById(R.id.facial_preview);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // The listener is called directly, as happens when the preview's surface becomes
        // available, which starts opening the camera while the camera thread is held.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        controller.pause();
        // Reads the device that Robolectric's camera manager opened last from its private static
        // field.
        CameraDevice device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        // A closed camera refuses new requests.
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }

    @Test
    public void cancelAndTheBackKeyReturnCancel() {
        scan(false);
        // Both scans happen in one test: the second opens a fresh screen to check the back key
        // separately from the cancel button.
        activity.findViewById(R.id.facial_cancel).performClick();
        assertEquals(FacialAuthActivity.RESULT_CANCEL, result());

        scan(false);
        // A full down-and-up pair is sent, the same as a real back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(FacialAuthActivity.RESULT_CANCEL, result());
    }

    @Test
    public void noFrontCameraReturnsNoFaceAndNoPermissionReturnsCancel() {
        // No camera permission has been granted yet, so the screen ends with cancel.
        open(false);
        assertEquals(FacialAuthActivity.RESULT_CANCEL, result());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With permission granted but only a back-facing camera, the screen ends with no face
        // instead.
        addCamera(CameraCharacteristics.LENS_FACING_BACK);
        open(false);
        assertEquals(FacialAuthActivity.RESULT_NO_FACE, result());
    }
}
