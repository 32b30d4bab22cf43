package app.camera;

import androidx.camera.core.impl.CaptureConfig;

import java.util.List;

// Smallest declaration so the merged library branch in app/camera compiles; it has no behaviour of its own.
public abstract class MeteringControl {
    public boolean active;
    public int templateType;
    public RequestSubmitter cameraControl;

    public interface RequestSubmitter {
        void submitCaptureRequests(List<CaptureConfig> captureConfigs);
    }
}
