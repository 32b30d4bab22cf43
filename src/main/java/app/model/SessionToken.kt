/*
 * An immutable holder of three strings: a name, a secret and a session key.
 */
package app.model

class SessionToken(
    val name: String,
    val secret: String,
    val sessionKey: String
)
