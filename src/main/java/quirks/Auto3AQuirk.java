package quirks;

// Declares only what the camera code in app/camera names; it has no behaviour of its own.
public interface Auto3AQuirk {
}
