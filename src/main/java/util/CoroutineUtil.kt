package util

/**
 * Holds the marker of a lazy value not computed yet.
 */
object CoroutineUtil {
    object UNINITIALIZED
}
