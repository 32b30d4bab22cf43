package app.camera;

import androidx.concurrent.futures.CallbackToFutureAdapter;

// Declares only what the camera code in app/camera names; it has no behaviour of its own.
public abstract class ManagedSession {
    public final Object lock = new Object();
    public CallbackToFutureAdapter.Completer releaseCompleter;
}
