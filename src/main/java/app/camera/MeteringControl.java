package app.camera;

import androidx.camera.core.impl.CaptureConfig;

import java.util.List;

// Declares only what the camera code in app/camera names; it has no behaviour of its own.
public abstract class MeteringControl {
    public boolean active;
    public int templateType;
    public RequestSubmitter cameraControl;

    public interface RequestSubmitter {
        void submitCaptureRequests(List<CaptureConfig> captureConfigs);
    }
}
