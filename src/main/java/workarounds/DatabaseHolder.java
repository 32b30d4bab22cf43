package workarounds;

// Declares only what the camera code in app/camera names; it has no behaviour of its own.
// A set of camera quirks, looked up by class (not the app's database holder).
public interface DatabaseHolder {
    boolean contains(Class<?> quirkClass);

    Object get(Class<?> quirkClass);
}
