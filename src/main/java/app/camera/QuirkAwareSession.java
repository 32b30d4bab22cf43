package app.camera;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import workarounds.DatabaseHolder;

// Declares only what the camera code in app/camera names; it has no behaviour of its own.
public final class QuirkAwareSession extends BasicSession {
    public QuirkAwareSession(final Handler handler, final ConfigProvider configProvider, final DatabaseHolder quirks,
                             final DatabaseHolder extendedQuirks, final Executor executor,
                             final ScheduledExecutorService scheduledExecutor) {
        super(configProvider, executor, scheduledExecutor, handler);
    }
}
