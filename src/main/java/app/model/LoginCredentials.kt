/*
 * A mutable username and password pair. KeystoreCipher encrypts only the password.
 */
package app.model

class LoginCredentials(
  var username: String,
  var password: String
)
