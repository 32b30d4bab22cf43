package app.storage

import java.io.Serializable

public class Result<out T> : Serializable {

    public companion object {
        // Returns the wrapped exception when the value is a failure, otherwise null
        @JvmStatic
        public fun exceptionOrNull(value: Any?): Throwable? =
            if (value is Failure) value.exception else null
    }

    /**
     * Marks a failure; exceptionOrNull unwraps it and gives null for any other value.
     */
    public data class Failure(
        @JvmField val exception: Throwable
    ) : Serializable {

        public override fun toString(): String = "Failure($exception)"
    }
}
