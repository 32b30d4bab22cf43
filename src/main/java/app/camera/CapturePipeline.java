package app.camera;

import androidx.concurrent.futures.CallbackToFutureAdapter;

// Declares only what the camera code in app/camera names; it has no behaviour of its own.
public abstract class CapturePipeline {

    public abstract static class Control {
        public MeteringControl meteringControl;
        public TorchControl torchControl;
    }

    public interface TorchControl {
        void enableTorch(CallbackToFutureAdapter.Completer completer, boolean enabled);
    }

    public abstract static class PipelineResult {
        public boolean triggered;
    }

    public abstract static class AePreCaptureTask {
        public Control control;
        public PipelineResult pipelineResult;
    }

    public abstract static class TorchTask {
        public Control control;
    }
}
