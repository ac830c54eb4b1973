/*
 * A timestamp mapper's state and a byte array reader whose position starts at 0; bytesLeft is size
 * minus position, e.g. 4 for a 10-byte array read up to 6.
 */
package util

/** Times start unset, -9223372036854775807L. */
class TimestampMapper(private val firstSampleTimestampUs: Long) {
    @JvmField
    var lastUnadjustedTimestampUs = -9223372036854775807L

    @JvmField
    var timestampOffsetUs = -9223372036854775807L

    fun getTimestampOffsetUs() = timestampOffsetUs

    fun getFirstSampleTimestampUs() = firstSampleTimestampUs
}

class ByteReader(val data: ByteArray) {
    var position = 0

    fun bytesLeft() = data.size - position
}
