/*
 * A section consumer is set up with a timestamp mapper, an output and a track id generator, and
 * then receives data.
 */
package section

import extraction.OutputSink
import util.ByteReader
import util.TimestampMapper

interface SectionConsumer {
    fun init(timestampAdjuster: TimestampMapper?, extractorOutput: OutputSink, idGenerator: TrackIds)

    fun consume(data: ByteReader)
}

class TrackIds(firstTrackId: Int, private val increment: Int) {
    private var nextId = firstTrackId

    var trackId = Int.MIN_VALUE
        private set

    fun generateNewId() {
        // E.g. TrackIds(1, 2) gives 1, then 3, then 5; before the first call trackId is
        // Int.MIN_VALUE and ensureInitialized throws.
        trackId = nextId
        nextId += increment
    }

    fun ensureInitialized() {
        check(trackId != Int.MIN_VALUE) { "generateNewId() must be called first" }
    }
}
