package runtime

/**
 * A declaration container backed by a Java class.
 */
interface ClassContainer {
    fun jClass(): Class<*>
}
