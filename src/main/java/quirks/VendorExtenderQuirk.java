package quirks;

// Smallest declaration so the merged library branch in app/camera compiles; it has no behaviour of its own.
public interface VendorExtenderQuirk {
}
