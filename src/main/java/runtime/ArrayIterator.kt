/*
 * Walks an array in order from index 0. The public index field can be changed from outside.
 */
package runtime

import java.util.NoSuchElementException

class ArrayIterator<T>(private val array: Array<out T>) : Iterator<T> {
    var index = 0

    override fun hasNext(): Boolean = index < array.size

    override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // index++ has already run, so it is stepped back to leave the iterator at the end
            // before throwing.
            index -= 1
            throw NoSuchElementException(e.message)
        }
    }
}
