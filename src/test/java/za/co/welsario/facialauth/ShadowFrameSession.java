/*
 * Replaces the Robolectric capture-session shadow so tests can deliver frames. setRepeatingRequest
 * starts no capture; it only stores the session, request and callback in static fields. frame()
 * then calls that stored callback's onCaptureCompleted with a result that holds one face or none.
 * The state is static, so the last repeating request registered wins. reset must run between
 * screens, and the @Resetter mark also makes Robolectric run it between tests. Calling frame()
 * before any repeating request throws a NullPointerException.
 */
package za.co.welsario.facialauth;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.FaceBuilder;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/**
 * Test stand-in for the camera: Robolectric's capture session never delivers frames, so this one
 * keeps the repeating request and its capture callback, and a test hands it frames.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowFrameSession extends ShadowCameraCaptureSessionImpl {

    /**
     * Static so that tests, which never hold the shadow instance, can reach them.
     */
    private static CameraCaptureSession session;
    private static CaptureRequest request;
    private static CameraCaptureSession.CaptureCallback callback;

    @RealObject
    private CameraCaptureSession realSession;

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) {
        ShadowFrameSession.session = realSession;
        ShadowFrameSession.request = request;
        ShadowFrameSession.callback = callback;
        // The handler is ignored, so frame() runs the callback synchronously on the test's thread
        // and its effects are visible right after the call. The sequence id is always 1.
        return 1;
    }

    static boolean streaming() {
        return callback != null;
    }

    /** Delivers one frame, with a detected face or without. */
    static void frame(boolean withFace) {
        // The face has fixed bounds and a fixed score; an empty array means a frame with no face.
        Face[] faces = withFace
            ? new Face[] { FaceBuilder.newBuilder().setBounds(new Rect(10, 10, 90, 90)).setScore(90).build() }
            : new Face[0];
        callback.onCaptureCompleted(session, request,
            TotalCaptureResultBuilder.newBuilder().set(CaptureResult.STATISTICS_FACES, faces).build());
    }

    @Resetter
    public static void reset() {
        session = null;
        request = null;
        callback = null;
    }
}
