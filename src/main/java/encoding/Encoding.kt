package encoding

import protobuf.ProtobufWriter
import java.io.IOException

/** Handed in by the caller: writes one value through the writer. */
fun interface Encoder {
    @Throws(IOException::class)
    fun encode(value: Any, writer: ProtobufWriter)
}

fun interface ObjectEncoder : Encoder

/**
 * Unchecked, so it passes through encode's declared IOException.
 */
class EncodingException(message: String) : RuntimeException(message)
