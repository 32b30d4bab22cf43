package runtime

/**
 * Renders a lambda as its function type, e.g. "Function1<java.lang.String, kotlin.Unit>".
 */
object LambdaRenderer {
    private const val FUNCTIONS_PACKAGE = "kotlin.jvm.functions."

    fun renderLambdaToString(lambda: Lambda<*>): String {
        val type = lambda.javaClass.genericInterfaces.firstOrNull()?.toString() ?: lambda.javaClass.name
        return type.removePrefix(FUNCTIONS_PACKAGE)
    }
}
