package app.camera;

import androidx.camera.core.impl.SessionProcessorSurface;

import java.util.List;

// Declares only what the camera code in app/camera names; it has no behaviour of its own.
public final class SessionSurfaces {
    public SessionSurfaces(final ManagedSession session, final List<SessionProcessorSurface> surfaces) {
    }
}
