package app.camera;

import androidx.camera.core.impl.SessionProcessorSurface;

import java.util.List;

// Smallest declaration so the merged library branch in app/camera compiles; it has no behaviour of its own.
public final class SessionSurfaces {
    public SessionSurfaces(final ManagedSession session, final List<SessionProcessorSurface> surfaces) {
    }
}
