package extraction

import android.net.Uri
import datasource.DataReader
import media.StreamFormat
import util.ByteReader
import java.io.EOFException
import java.io.IOException

interface InputSource {
    fun getPosition(): Long

    /** Copies the next [length] bytes after the peek position into [target]; EOFException when the input ends first. */
    @Throws(IOException::class)
    fun peekFully(target: ByteArray, offset: Int, length: Int)
}

/**
 * Reads through [reader] from [position]. Peeked bytes are kept, so after `peekPosition = 0` the
 * next peek sees the same bytes again.
 */
class BufferedInput(private val reader: DataReader?, @JvmField var position: Long, val length: Long) : InputSource {
    var peekPosition = 0
    private var peeked = ByteArray(0)

    override fun getPosition() = position

    /**
     * Bytes read are appended to peeked and never dropped. For example, peekPosition 4 and length
     * 8 fill peeked to 12 bytes, copy bytes 4 to 11, and leave peekPosition at 12.
     */
    override fun peekFully(target: ByteArray, offset: Int, length: Int) {
        val end = peekPosition + length
        while (peeked.size < end) {
            val chunk = ByteArray(end - peeked.size)
            // reader must be non-null once a peek needs bytes not yet held.
            val read = reader!!.read(chunk, 0, chunk.size)
            // Short reads loop again; only -1 ends the input. Bytes already read stay in peeked,
            // and peekPosition is unchanged.
            if (read == -1) {
                throw EOFException()
            }
            peeked += chunk.copyOf(read)
        }
        peeked.copyInto(target, offset, peekPosition, end)
        peekPosition = end
    }
}

fun interface ExtractorFactory {
    fun createExtractors(uri: Uri?, responseHeaders: Map<String, List<String>>?): Array<MediaExtractor>
}

interface MediaExtractor {
    @Throws(IOException::class)
    fun sniff(input: InputSource): Boolean

    /**
     * Defaults to an empty list.
     */
    fun getSniffFailureDetails(): List<*> = emptyList<Any>()

    fun init(output: OutputSink?)
}

fun interface OutputSink {
    fun track(id: Int, type: Int): TrackSink
}

interface TrackSink {
    fun format(format: StreamFormat)

    fun sampleData(length: Int, data: ByteReader)

    fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: Any?)
}
