package app.camera;

import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.concurrent.futures.CallbackToFutureAdapter;

// Declares only what the camera code in app/camera names; it has no behaviour of its own.
public final class CompleterCaptureCallback extends CameraCaptureCallback {
    public CompleterCaptureCallback(final CallbackToFutureAdapter.Completer completer) {
    }
}
