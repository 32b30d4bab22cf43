/*
 * Singleton object whose string form is the text kotlin.Unit.
 */
package app.storage

public object Unit {

    public override fun toString(): String = "kotlin.Unit"
}
