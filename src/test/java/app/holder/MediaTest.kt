/*
 * Exercises TaggedHolder in four media roles: chaining audio stages, choosing an extractor by
 * sniffing input, building an extension extractor from a supplied constructor, and writing section
 * payloads as timed samples. MagicExtractor counts sniff and init calls, and RecordingTrack keeps
 * formats and each sample's time and size. The timestamp tests change the shared TimestampMapper
 * between consume calls to steer the result.
 */
package app.holder

import android.net.Uri
import audio.AudioStage
import audio.SpeedChanger
import datasource.DataReader
import errors.MediaParseException
import extraction.ExtractorFactory
import extraction.InputSource
import extraction.MediaExtractor
import extraction.OutputSink
import extraction.TrackSink
import loader.ExtensionConstructorSupplier
import media.StreamFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import playback.SilenceSkipper
import section.TrackIds
import util.ByteReader
import util.TimestampMapper
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    /** Matches a stream that starts with [magic]. */
    class MagicExtractor(val magic: String) : MediaExtractor {
        /**
         * The counts show which extractors were tried and that only the chosen one is initialized.
         */
        var sniffs = 0
        var inits = 0

        override fun sniff(input: InputSource): Boolean {
            sniffs++
            val bytes = ByteArray(magic.length)
            // Peeks rather than reads, so the next extractor sniffs the same leading bytes.
            input.peekFully(bytes, 0, bytes.size)
            return String(bytes) == magic
        }

        override fun init(output: OutputSink?) {
            inits++
        }
    }

    private class RecordingTrack : TrackSink {
        val formats = ArrayList<StreamFormat>()
        val samples = ArrayList<Pair<Long, Int>>()

        override fun format(format: StreamFormat) {
            formats += format
        }

        override fun sampleData(length: Int, data: ByteReader) {}

        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: Any?) {
            samples += timeUs to size
        }
    }

    private val uri = Uri.parse("file:///media")

    private fun reader(text: String): DataReader {
        val stream = ByteArrayInputStream(text.toByteArray())
        // Passes the stream's read result through, so an exhausted stream gives -1.
        return DataReader { buffer, offset, length -> stream.read(buffer, offset, length) }
    }

    @Test
    fun audioStagesRunProcessorsThenSkipperThenSpeedChanger() {
        val processor = object : AudioStage {}
        val holder = TaggedHolder(arrayOf(processor))
        val stages = holder.first as Array<*>
        // The caller's processors come first, then the holder's SilenceSkipper (also kept in
        // second), then a SpeedChanger at speed 1.0.
        assertEquals(3, stages.size)
        assertTrue(stages[0] === processor && stages[1] is SilenceSkipper && stages[1] === holder.second)
        assertEquals(1.0f, (stages[2] as SpeedChanger).speed)
    }

    @Test
    fun extractorIsChosenBySniffingTheSameBytes() {
        val wav = MagicExtractor("RIFF")
        val flac = MagicExtractor("fLaC")
        val holder = TaggedHolder(ExtractorFactory { _, _ -> arrayOf(wav, flac) })
        assertEquals(-1L, holder.getCurrentInputPosition())
        // wav sniffs "fLaC" and fails, while flac matches and is initialized once; the position
        // then reports the passed 7.
        holder.extractStream(reader("fLaC...."), uri, null, 7, 8, null)
        assertEquals(listOf(1, 0, 1, 1), listOf(wav.sniffs, wav.inits, flac.sniffs, flac.inits))
        assertEquals(7L, holder.getCurrentInputPosition())
        // Once an extractor is chosen, the next stream is neither sniffed nor re-initialized, so
        // flac's counts stay at 1 and 1.
        holder.extractStream(reader(""), uri, null, 9, 0, null)
        assertEquals(listOf(1, 1), listOf(flac.sniffs, flac.inits))
        assertEquals(9L, holder.getCurrentInputPosition())

        val only = MagicExtractor("OggS")
        // A lone extractor is initialized without any sniff call.
        TaggedHolder(ExtractorFactory { _, _ -> arrayOf(only) }).extractStream(reader(""), uri, null, 0, 0, null)
        assertEquals(listOf(0, 1), listOf(only.sniffs, only.inits))
    }

    @Test
    fun noMatchingExtractorNamesThemAll() {
        val holder = TaggedHolder(ExtractorFactory { _, _ -> arrayOf(MagicExtractor("RIFF"), MagicExtractor("fLaC")) })
        val error = assertThrows(MediaParseException::class.java) {
            holder.extractStream(reader("ID"), uri, null, 0, 2, null)
        }
        // The message lists each extractor's simple class name in factory order.
        assertEquals("None of the available extractors (MagicExtractor, MagicExtractor) could read the stream.", error.message)
    }

    @Test
    fun extensionExtractorIsBuiltFromTheSuppliedConstructor() {
        val holder = TaggedHolder(ExtensionConstructorSupplier { MagicExtractor::class.java.getConstructor(String::class.java) })
        assertEquals("OggS", (holder.createExtractor("OggS") as MagicExtractor).magic)
    }

    @Test
    fun extensionLoaderStopsAfterClassNotFoundAndWrapsOtherFailures() {
        var asked = 0
        // ClassNotFoundException is remembered: the supplier is asked once, and both calls return
        // null.
        val missing = TaggedHolder(ExtensionConstructorSupplier { asked++; throw ClassNotFoundException() })
        assertNull(missing.createExtractor())
        assertNull(missing.createExtractor())
        assertEquals(1, asked)
        val broken = TaggedHolder(ExtensionConstructorSupplier { throw NoSuchMethodException() })
        // Other reflective failures are rethrown as RuntimeException instead of giving null.
        assertThrows(RuntimeException::class.java) { broken.createExtractor() }
    }

    @Test
    fun sectionPayloadsBecomeSamplesAtTheAdjustedTime() {
        val track = RecordingTrack()
        val holder = TaggedHolder("audio/mp3")
        val mapper = TimestampMapper(1_000)
        var trackId = 0
        // init takes the track for the first id of TrackIds and publishes one format, with
        // "audio/mp3" expected as "audio/mpeg".
        holder.init(mapper, OutputSink { id, _ -> trackId = id; track }, TrackIds(4, 2))
        assertEquals(4, trackId)
        assertEquals("audio/mpeg", track.formats.single().sampleMimeType)
        mapper.timestampOffsetUs = 500
        holder.consume(ByteReader(byteArrayOf(1, 2, 3)))
        mapper.lastUnadjustedTimestampUs = 2_000
        holder.consume(ByteReader(byteArrayOf(4)))
        // Trace: the first sample is stamped 1000, the mapper's starting time. After the last time
        // becomes 2000, the second is stamped 2000 + 500 = 2500. The sizes are the payload lengths
        // 3 and 1.
        assertEquals(listOf(1_000L to 3, 2_500L to 1), track.samples)
        // The first format carries Long.MAX_VALUE as its subsample offset, and a second format
        // then carries the offset 500.
        assertArrayEquals(longArrayOf(Long.MAX_VALUE, 500), track.formats.map { it.subsampleOffsetUs }.toLongArray())
    }

    @Test
    fun sectionDataIsDroppedWhileATimeIsUnset() {
        val track = RecordingTrack()
        val holder = TaggedHolder("application/x-scte35")
        val mapper = TimestampMapper(-9223372036854775807L)
        holder.init(mapper, OutputSink { _, _ -> track }, TrackIds(0, 1))
        holder.consume(ByteReader(byteArrayOf(1)))
        mapper.timestampOffsetUs = 0
        holder.consume(ByteReader(byteArrayOf(1)))
        mapper.lastUnadjustedTimestampUs = 10
        mapper.timestampOffsetUs = -9223372036854775807L
        holder.consume(ByteReader(byteArrayOf(1)))
        // None of the three payloads becomes a sample, whichever mapper value was changed first.
        assertTrue(track.samples.isEmpty())
        assertEquals(1, track.formats.size)
    }
}
