/*
 * Runs one face scan and returns exactly one outcome string to the caller. onCreate arms the scan
 * timeout. onResume starts a background camera thread and opens the front camera once the preview
 * texture exists; onPause closes the camera and joins that thread. Camera and frame callbacks run
 * on the camera thread, while UI changes and delayed steps run through the main-thread handler.
 * The camera fields are guarded by the activity's own monitor. The atomic finished flag decides
 * which of success, timeout, button or error delivers the result.
 */
package za.co.welsario.facialauth;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Face scan screen with a status text and cancel / fingerprint buttons.
 *
 * A front-camera preview is streamed through a {@link TextureView}. When the
 * camera supports it, each repeating {@link CaptureRequest} asks Camera2 to run
 * {@link CaptureRequest#STATISTICS_FACE_DETECT_MODE face detection} on the frame;
 * completed frames land in {@link CameraCaptureSession.CaptureCallback#onCaptureCompleted}
 * where the detected {@link Face} array is read. A face must be seen in several
 * consecutive frames before the activity reports success.
 *
 * The activity returns a string message on the {@link #EXTRA_RESULT} extra:
 * {@link #RESULT_SUCCESS}, {@link #RESULT_NO_FACE}, {@link #RESULT_USE_FINGERPRINT}
 * or {@link #RESULT_CANCEL}.
 */
public class FacialAuthActivity extends AppCompatActivity {
    /**
     * Package-private so that FacialAuthPlugin uses the same keys when it builds the intent and
     * reads the reply.
     */
    static final String EXTRA_ALLOW_FINGERPRINT = "allowFingerprintFallback";
    static final String EXTRA_RESULT = "result";

    /**
     * FacialAuthPlugin compares the returned extra against these values, and it treats any value
     * it does not recognise as a cancel.
     */
    static final String RESULT_SUCCESS = "success";
    static final String RESULT_NO_FACE = "no_face";
    static final String RESULT_USE_FINGERPRINT = "use_fingerprint";
    static final String RESULT_CANCEL = "cancel";

    /** Number of consecutive frames a face must be seen in before we accept it. */
    private static final int REQUIRED_FACE_FRAMES = 3;

    /** How long to keep scanning before giving up and showing the no-face state. */
    private static final long SCAN_TIMEOUT_MS = 8000;
    /** Pause on the success state before returning. */
    private static final long SUCCESS_DISPLAY_MS = 700;
    /** Pause on the no-face state before returning when there is no fallback. */
    private static final long ERROR_DISPLAY_MS = 1400;

    /**
     * Carries the scan timeout and the delayed finishes; removeCallbacksAndMessages(null) drops
     * all of them at once.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Flipped once by compareAndSet in succeed or finishWith, so only the first caller, on
     * whichever thread, gets to set the result.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    private TextureView previewView;
    private ProgressBar spinnerView;
    private TextView checkView;
    private TextView statusView;
    private Button fingerprintButton;
    private Button cancelButton;

    /**
     * A new thread is created on every resume and joined on every pause, so cameraHandler is null
     * while the activity is paused.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    /**
     * Written from camera-thread callbacks and from closeCamera on the main thread; reads and
     * writes that must agree take the activity's monitor.
     */
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /** Set by {@link #closeCamera}, so that a camera still opening then is closed once it opens. */
    private boolean cameraClosed;

    private boolean allowFingerprintFallback;
    /**
     * Touched only from captureCallback on the camera thread. For example, frames face, face,
     * none, face leave it at 1, and three face frames in a row reach 3 and call succeed.
     */
    private int consecutiveFaceFrames;
    /**
     * Volatile because onScanTimeout sets it on the main thread, while captureCallback reads it on
     * the camera thread.
     */
    private volatile boolean scanningStopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facial_auth);

        // Defaults to false when the launching intent has no such extra.
        allowFingerprintFallback = getIntent().getBooleanExtra(EXTRA_ALLOW_FINGERPRINT, false);

        previewView = findViewById(R.id.facial_preview);
        spinnerView = findViewById(R.id.facial_spinner);
        checkView = findViewById(R.id.facial_check);
        statusView = findViewById(R.id.facial_status);
        fingerprintButton = findViewById(R.id.facial_fingerprint);
        cancelButton = findViewById(R.id.facial_cancel);

        // A non-opaque view at zero alpha hides the preview on screen, but frames still reach the
        // capture session for face detection.
        previewView.setOpaque(false);
        previewView.setAlpha(0f);

        fingerprintButton.setOnClickListener(view -> finishWith(RESULT_USE_FINGERPRINT));
        cancelButton.setOnClickListener(view -> finishWith(RESULT_CANCEL));

        // Armed once per creation and not re-armed on resume. It fires on the main thread after
        // 8000 ms unless removed first.
        mainHandler.postDelayed(this::onScanTimeout, SCAN_TIMEOUT_MS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must come before openCamera, because the open and session callbacks are delivered on
        // cameraHandler.
        startCameraThread();
        // On a first resume the texture is usually not ready yet; the listener then calls
        // openCamera from onSurfaceTextureAvailable.
        if (previewView.isAvailable()) {
            openCamera();
        } else {
            previewView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    protected void onPause() {
        // The camera is closed before its thread stops, so that close-related callbacks are queued
        // while the looper still runs.
        closeCamera();
        stopCameraThread();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Keeps a pending timeout or delayed finish from running after the activity is gone.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Goes through finishWith, so a back press after success or after a result is already set
        // does nothing.
        finishWith(RESULT_CANCEL);
    }

    // MARK: - Camera plumbing

    private void startCameraThread() {
        cameraThread = new HandlerThread("FacialAuthCamera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    private void stopCameraThread() {
        if (cameraThread != null) {
            // quitSafely still runs messages that are already due, and join blocks until the
            // thread has exited. An interrupt during the wait is restored rather than swallowed.
            cameraThread.quitSafely();
            try {
                cameraThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            cameraThread = null;
            cameraHandler = null;
        }
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    };

    private void openCamera() {
        // After a timeout, a later resume does not reopen the camera.
        if (scanningStopped) {
            return;
        }
        // Without camera permission the screen ends with a cancel result at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            finishWith(RESULT_CANCEL);
            return;
        }

        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        if (manager == null) {
            finishWith(RESULT_NO_FACE);
            return;
        }

        try {
            // A missing front camera is reported as no face rather than as a cancel.
            String cameraId = findFrontCameraId(manager);
            if (cameraId == null) {
                finishWith(RESULT_NO_FACE);
                return;
            }

            // Cleared before opening, so that a closeCamera call before onOpened sets it again and
            // onOpened then closes the new device instead of keeping it.
            synchronized (this) {
                cameraClosed = false;
            }
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    // Holds the same monitor as closeCamera, so either the device is stored before
                    // closeCamera can see it, or it is closed here.
                    synchronized (FacialAuthActivity.this) {
                        if (cameraClosed) {
                            camera.close();
                            return;
                        }
                        cameraDevice = camera;
                        startPreview(manager, cameraId);
                    }
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    // The screen stays open after a disconnect; the pending timeout or a button
                    // still ends it.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                    // A camera error ends the scan with the no-face result.
                    finishWith(RESULT_NO_FACE);
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            finishWith(RESULT_NO_FACE);
        }
    }

    @Nullable
    private String findFrontCameraId(@NonNull CameraManager manager) throws CameraAccessException {
        // Returns the first front-facing id in the manager's list order, or null if none faces
        // front.
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                return id;
            }
        }
        return null;
    }

    private void startPreview(@NonNull CameraManager manager, @NonNull String cameraId) {
        // Returns if the camera was closed or the texture went away between the open request and
        // this call.
        if (cameraDevice == null || !previewView.isAvailable()) {
            return;
        }

        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Size previewSize = choosePreviewSize(characteristics);
            SurfaceTexture texture = previewView.getSurfaceTexture();
            if (texture == null) {
                finishWith(RESULT_NO_FACE);
                return;
            }
            // Sizes the texture's buffers to the chosen output size, so the camera delivers frames
            // at that resolution.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            Surface surface = new Surface(texture);
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);

            // Ask the camera HAL for live face detection on every frame.
            Integer maxFaces = characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
            // A reported maximum of 0 faces, or no value at all, means no detection. In that case
            // no capture callback is attached, so the scan cannot succeed, and only the timeout, a
            // button or an error ends it.
            boolean faceDetect = maxFaces != null && maxFaces > 0;
            if (faceDetect) {
                builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                    CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);
            }

            // The session has a single output, the preview surface, which the request also
            // targets.
            cameraDevice.createCaptureSession(Collections.singletonList(surface),
                new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession session) {
                        synchronized (FacialAuthActivity.this) {
                            // A null device here means closeCamera ran while the session was being
                            // configured, so no repeating request is started.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            try {
                                // The repeating request streams frames until the session is
                                // closed, and every completed frame goes to captureCallback on the
                                // camera thread.
                                session.setRepeatingRequest(builder.build(),
                                    faceDetect ? captureCallback : null, cameraHandler);
                            } catch (CameraAccessException e) {
                                finishWith(RESULT_NO_FACE);
                            }
                        }
                    }

                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                        // A failed session configuration ends the scan with the no-face result.
                        finishWith(RESULT_NO_FACE);
                    }
                }, cameraHandler);
        } catch (CameraAccessException e) {
            finishWith(RESULT_NO_FACE);
        }
    }

    /** Picks the first output size within 1280x720, otherwise the smallest one. */
    @NonNull
    private Size choosePreviewSize(@NonNull CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            // 640x480 is the fallback when the camera gives no stream map or no sizes for
            // SurfaceTexture.
            return new Size(640, 480);
        }
        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        if (sizes == null || sizes.length == 0) {
            return new Size(640, 480);
        }
        // The scan follows the camera's own list order. For [1920x1080, 1280x720, 640x480] it
        // returns 1280x720, the first size that fits. For [4000x3000, 1920x1080] nothing fits, and
        // it returns 1920x1080, the smaller area.
        Size best = sizes[0];
        for (Size size : sizes) {
            if (size.getWidth() <= 1280 && size.getHeight() <= 720) {
                return size;
            }
            if (size.getWidth() * size.getHeight() < best.getWidth() * best.getHeight()) {
                best = size;
            }
        }
        return best;
    }

    // MARK: - Face detection

    /** Frame callback: counts consecutive frames that contain a detected face. */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            // Frames can still arrive after a result or a timeout until the session closes, so
            // they are ignored here.
            if (finished.get() || scanningStopped) {
                return;
            }
            // A null or empty face array breaks the streak of consecutive face frames.
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            if (faces != null && faces.length > 0) {
                consecutiveFaceFrames++;
                // After succeed sets finished, later frames return early, so succeed is reached
                // once.
                if (consecutiveFaceFrames >= REQUIRED_FACE_FRAMES) {
                    succeed();
                }
            } else {
                consecutiveFaceFrames = 0;
            }
        }
    };

    private void onScanTimeout() {
        // Returns without action if a result was already chosen, for instance a success during the
        // last frames.
        if (finished.get()) {
            return;
        }
        // Set before closing the camera, so frame callbacks and any later openCamera stop as well.
        scanningStopped = true;
        closeCamera();
        showNoFaceState();

        // With a fingerprint fallback the activity stays open for the user to choose.
        if (!allowFingerprintFallback) {
            // Without a fallback the screen finishes 1400 ms after the no-face state appears, for
            // example at 9400 ms after creation. With a fallback, only a button or a back press
            // ends it.
            mainHandler.postDelayed(() -> finishWith(RESULT_NO_FACE), ERROR_DISPLAY_MS);
        }
    }

    private void showNoFaceState() {
        spinnerView.setVisibility(View.GONE);
        checkView.setVisibility(View.GONE);
        statusView.setText(R.string.facial_auth_no_face);
        // The fingerprint button appears only when the caller allowed the fallback.
        fingerprintButton.setVisibility(allowFingerprintFallback ? View.VISIBLE : View.GONE);
    }

    /**
     * Synchronized on the activity, like onOpened and onConfigured. It sets cameraClosed even when
     * nothing is open yet, so a camera that opens later is closed on arrival. The session is
     * closed before the device.
     */
    private synchronized void closeCamera() {
        cameraClosed = true;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    // MARK: - Completion

    private void succeed() {
        // If finishWith or an earlier succeed already won, this call does nothing.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        // Drops the pending timeout so the no-face state cannot replace the success view.
        mainHandler.removeCallbacksAndMessages(null);
        // succeed runs on the camera thread, so the view changes and closing the camera are posted
        // to the UI thread.
        runOnUiThread(() -> {
            closeCamera();
            spinnerView.setVisibility(View.GONE);
            checkView.setVisibility(View.VISIBLE);
            statusView.setText(R.string.facial_auth_success);
            fingerprintButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            // Uses finishWithUnlocked because finished is already set here; finishWith would
            // return early and no result would ever be sent.
            mainHandler.postDelayed(() -> finishWithUnlocked(RESULT_SUCCESS), SUCCESS_DISPLAY_MS);
        });
    }

    private void finishWith(@NonNull String result) {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        finishWithUnlocked(result);
    }

    /**
     * Assumes the caller already set finished. It clears pending main-thread posts and then closes
     * the camera, sets the result and finishes on the UI thread.
     */
    private void finishWithUnlocked(@NonNull String result) {
        mainHandler.removeCallbacksAndMessages(null);
        runOnUiThread(() -> {
            closeCamera();
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT, result);
            // The code is always RESULT_OK and the outcome travels in the extra. A result code
            // other than OK reaches the plugin only when the activity ends without passing through
            // here.
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
