/*
 * An abstract serializable base for function objects. It stores the arity and delegates toString
 * to LambdaRenderer.
 */
package runtime

import java.io.Serializable

public abstract class Lambda<out R>(override public val arity: Int) : FunctionBase<R>, Serializable {
    override fun toString(): String = LambdaRenderer.renderLambdaToString(this)
}
