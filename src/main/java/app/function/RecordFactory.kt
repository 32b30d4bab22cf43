/*
 * Declares create, which takes a String plus nullable String, Long and String arguments and
 * returns Unit.
 */
package app.function

interface RecordFactory<P1, P2, P3, P4, R> {
    fun create(p1: String, p2: String?, p3: Long?, p4: String?): Unit
}
