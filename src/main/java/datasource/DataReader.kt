package datasource

import java.io.IOException

/**
 * A read may return fewer bytes than asked. Callers loop until they have enough.
 */
fun interface DataReader {
    /** Returns the number of bytes read, or -1 at the end of the input. */
    @Throws(IOException::class)
    fun read(buffer: ByteArray, offset: Int, length: Int): Int
}
