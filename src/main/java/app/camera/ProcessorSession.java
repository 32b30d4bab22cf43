package app.camera;

import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.SessionConfig;

import java.util.List;

// Declares only what the camera code in app/camera names; it has no behaviour of its own.
public abstract class ProcessorSession {
    public ManagedSession captureSession;
    public int state;
    public SessionConfig processorSessionConfig;
    public SessionConfig sessionConfig;
    public CaptureConfig pendingCaptureConfig;
    public Processor sessionProcessor;

    public abstract void applySessionConfig(SessionConfig sessionConfig);

    public abstract void issueCaptureRequests(List<CaptureConfig> captureConfigs);

    public interface Processor {
        void startSession();
    }
}
