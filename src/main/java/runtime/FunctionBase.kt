/*
 * Declares arity, the number of parameters a function object takes.
 */
package runtime

interface FunctionBase<out R> {
    public val arity: Int
}
