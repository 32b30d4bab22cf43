package navigation

/**
 * The web app routes the debug overlay's spinner offers; the spinner position indexes this list.
 */
object Routes {
    @JvmField
    val ALL: List<String> = listOf("/login", "/register", "/accounts", "/account-details", "/settings", "/logout")
}
