/*
 * Unchecked exception with only a no-argument and a message-only constructor.
 */
package app.storage

class SuspendRuntimeException : RuntimeException {
    constructor() : super()
    constructor(message: String) : super(message)
}
