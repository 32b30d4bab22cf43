package workarounds;

// Smallest declaration so the merged library branch in app/camera compiles; it has no behaviour of its own.
public final class SessionQuirkCheck {

    public final boolean required;

    public SessionQuirkCheck(final DatabaseHolder quirks) {
        this.required = false;
    }

    public interface Listener {
    }
}
