/*
 * Wraps a Java Class as a ClassContainer. Two wrappers are equal exactly when their Class objects
 * are equal, and they hash alike.
 */
package runtime

public class ClassReference(private val jClass: Class<*>) : ClassContainer {
    override fun jClass(): Class<*> = jClass

    override fun equals(other: Any?): Boolean = other is ClassReference && jClass == other.jClass

    override fun hashCode(): Int = jClass.hashCode()

    override fun toString(): String = jClass.toString() + " (Kotlin reflection is not available)"
}
