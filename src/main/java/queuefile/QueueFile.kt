/*
 * Entry readers get a length and a stream that filters the underlying input; a read may throw
 * IOException.
 */
package queuefile

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

interface EntryReader {
    @Throws(IOException::class)
    fun read(stream: EntryStream, length: Int)
}

class EntryStream(input: InputStream) : FilterInputStream(input)
