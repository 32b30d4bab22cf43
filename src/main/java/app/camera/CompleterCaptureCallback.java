package app.camera;

import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.concurrent.futures.CallbackToFutureAdapter;

// Smallest declaration so the merged library branch in app/camera compiles; it has no behaviour of its own.
public final class CompleterCaptureCallback extends CameraCaptureCallback {
    public CompleterCaptureCallback(final CallbackToFutureAdapter.Completer completer) {
    }
}
