/*
 * Checks TaggedHolder in four roles. It acts as a line source that drains a queue before a reader,
 * as three builders that name every missing property, as an encoder lookup by exact class, and as
 * an entry read into a byte buffer at an offset. Each test builds its own holder and sets the
 * first, second and third slots directly where that role reads its inputs.
 */
package app.holder

import encoding.EncodingException
import encoding.ObjectEncoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import queuefile.EntryStream
import report.BuildIdInfo
import scheduling.ScheduleConfig
import transport.DeliveryPriority
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.util.ArrayDeque

class LinesAndBuildersTest {
    @Test
    fun queuedLinesComeFirstThenTrimmedReaderLines() {
        // Queued lines come back as given, even when blank or padded. Reader lines are trimmed,
        // and blank ones, including the tab-only line, are skipped, giving " queued ", "", "a",
        // "b".
        val holder = TaggedHolder(ArrayDeque(listOf(" queued ", "")), BufferedReader(StringReader("  a \n\n\t\n b")))
        val lines = generateSequence { if (holder.hasNextLine()) holder.nextLine() else null }.toList()
        assertEquals(listOf(" queued ", "", "a", "b"), lines)
        // Once both sources are exhausted, nextLine throws rather than returning null.
        assertThrows(NoSuchElementException::class.java) { holder.nextLine() }
    }

    @Test
    fun buildersReturnTheirValues() {
        val target = TaggedHolder(0).apply {
            setBackendName("cct")
            setPriority(DeliveryPriority.HIGHEST)
        }.buildTransportTarget()
        assertEquals(listOf("cct", DeliveryPriority.HIGHEST), listOf(target.backendName, target.priority))
        val schedule = TaggedHolder(0).apply {
            first = 1L
            second = 2L
            third = setOf("charging")
        }.buildScheduleConfig()
        assertEquals(ScheduleConfig(1, 2, setOf("charging")), schedule)
        val library = TaggedHolder(0).apply {
            first = "arm64"
            second = "libapp.so"
            third = "abc"
        }.buildLibraryInfo()
        assertEquals(BuildIdInfo("arm64", "libapp.so", "abc"), library)
    }

    @Test
    fun buildersNameEveryMissingProperty() {
        // Runs a build that must fail and returns its message, so each check compares the full
        // list of missing names in their declared order.
        val missing = { build: () -> Any -> assertThrows(IllegalStateException::class.java) { build() }.message }
        assertEquals("Missing required properties: backendName priority", missing { TaggedHolder(0).buildTransportTarget() })
        assertEquals(
            "Missing required properties: maxAllowedDelay flags",
            missing { TaggedHolder(0).apply { first = 1L }.buildScheduleConfig() },
        )
        assertEquals(
            "Missing required properties: arch buildId",
            missing { TaggedHolder(0).apply { second = "libapp.so" }.buildLibraryInfo() },
        )
    }

    @Test
    fun encodeValueUsesTheEncoderForTheExactClass() {
        val output = ByteArrayOutputStream()
        // Number is registered but an Int is still rejected, so the lookup matches the value's own
        // class and not a superclass.
        val encoders = mapOf<Class<*>, ObjectEncoder>(
            String::class.java to ObjectEncoder { value, writer -> writer.output!!.write((value as String).toByteArray()) },
            Number::class.java to ObjectEncoder { _, writer -> writer.output!!.write(0) },
        )
        val holder = TaggedHolder(0).apply {
            first = encoders
            second = emptyMap<Any, Any>()
        }
        holder.encodeValue("hi", output)
        // A null value writes nothing and does not throw.
        holder.encodeValue(null, output)
        assertEquals("hi", output.toString())
        assertThrows(EncodingException::class.java) { holder.encodeValue(1, output) }
        // The rejected encode left the output as it was.
        assertEquals("hi", output.toString())
    }

    @Test
    fun entryReadFillsAtTheOffsetAndAlwaysCloses() {
        var closed = 0
        val holder = TaggedHolder(0).apply {
            first = ByteArray(4)
            // second[0] is the write offset into first: bytes 7 and 8 land at indices 1 and 2, and
            // the offset advances from 1 to 3.
            second = intArrayOf(1)
        }
        holder.read(EntryStream(object : ByteArrayInputStream(byteArrayOf(7, 8)) {
            override fun close() {
                closed++
            }
        }), 2)
        assertArrayEquals(byteArrayOf(0, 7, 8, 0), holder.first as ByteArray)
        assertEquals(1, closed)
        val failing = object : InputStream() {
            override fun read(): Int = throw IOException("disk")

            override fun close() {
                closed++
            }
        }
        // The stream is closed even when reading throws, which brings closed to 2, and the offset
        // stays at 3.
        assertThrows(IOException::class.java) { holder.read(EntryStream(failing), 1) }
        assertEquals(3, (holder.second as IntArray)[0])
        assertEquals(2, closed)
    }
}
