package app.holder

import settings.SettingsRequestData
import java.io.BufferedReader
import java.io.StringReader
import java.util.ArrayDeque

/** Builds a settings query and reads a small config as an app would; run with the README's command. */
fun main() {
    val request = SettingsRequestData("1:1234:android:abcd", "Pixel 8", "AP3A", "15", null, "1.2", "12", 4, "")
    // The empty instance id at the end is left out of the params.
    val params = TaggedHolder.buildReportParams(request)
    println("settings URL: " + TaggedHolder.appendQuery("https://settings.example/spi/v2/apps/1/settings", params))

    // Prints the queued line, then alpha and beta trimmed; the blank reader line is skipped.
    val lines = TaggedHolder(ArrayDeque(listOf("# queued first")), BufferedReader(StringReader("  alpha \n\n beta\n")))
    while (lines.hasNextLine()) {
        println("line: " + lines.nextLine())
    }
}
