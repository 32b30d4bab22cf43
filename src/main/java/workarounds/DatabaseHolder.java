package workarounds;

// Smallest declaration so the merged library branch in app/camera compiles; it has no behaviour of its own.
// A set of camera quirks, looked up by class (not the app's database holder).
public interface DatabaseHolder {
    boolean contains(Class<?> quirkClass);

    Object get(Class<?> quirkClass);
}
