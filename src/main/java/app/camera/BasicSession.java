package app.camera;

import android.hardware.camera2.CameraDevice;
import android.os.Handler;

import androidx.camera.core.impl.DeferrableSurface;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import params.SessionSetup;

// Declares only what the camera code in app/camera names; it has no behaviour of its own.
public class BasicSession implements CaptureSessionWrapper.SessionImplementation {

    public BasicSession(final ConfigProvider configProvider, final Executor executor,
                        final ScheduledExecutorService scheduledExecutor, final Handler handler) {
    }

    @Override
    public boolean stop() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListenableFuture<Void> createCaptureSession(final CameraDevice cameraDevice, final SessionSetup sessionConfig,
                                                      final List<DeferrableSurface> outputs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListenableFuture prepare(final ArrayList outputs) {
        throw new UnsupportedOperationException();
    }
}
