package workarounds;

// Declares only what the camera code in app/camera names; it has no behaviour of its own.
public final class SessionQuirkCheck {

    public final boolean required;

    public SessionQuirkCheck(final DatabaseHolder quirks) {
        this.required = false;
    }

    public interface Listener {
    }
}
