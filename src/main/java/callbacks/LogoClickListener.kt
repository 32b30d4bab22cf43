package callbacks

/**
 * The PIN screen's logo: a tap does nothing.
 */
class LogoClickListener : () -> Unit {
    override fun invoke() {
    }
}
