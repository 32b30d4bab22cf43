/*
 * Wraps one string and returns it through Named's value().
 */
package app.model

import app.api.Named

class StringValue(
  val value: String
) : Named {
  override fun value(): String = value
}
