package app.camera;

// Declares only what the camera code in app/camera names; it has no behaviour of its own.
public abstract class ValueHolder {
    public Object value;
}
