package app.camera;

import androidx.concurrent.futures.CallbackToFutureAdapter;

// Smallest declaration so the merged library branch in app/camera compiles; it has no behaviour of its own.
public abstract class ManagedSession {
    public final Object lock = new Object();
    public CallbackToFutureAdapter.Completer releaseCompleter;
}
