package app.api

/**
 * Something that carries one string value.
 */
interface Named {
    fun value(): String
}
