/*
 * Reads a font-family XML resource into a list of font entries. parse moves to the first element,
 * returns null unless it is font-family, then reads the resource id, weight and style of each font
 * tag through obtainAttributes until the document ends.
 */
package fontxml

import android.content.res.Resources
import android.content.res.XmlResourceParser
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

class FontEntry(val resourceId: Int, val weight: Int, val italic: Boolean)

class FontFamily(val entries: List<FontEntry>)

object FontXmlParser {
    // Sorted by id, as obtainAttributes needs.
    private val ATTRS = intArrayOf(android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle)

    /** Returns null when the document has no `<font-family>` tag. */
    @JvmStatic
    @Throws(XmlPullParserException::class, IOException::class)
    fun parse(parser: XmlResourceParser, resources: Resources): FontFamily? {
        var type = parser.next()
        while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            type = parser.next()
        }
        // Null also for an empty document, where the loop stops at END_DOCUMENT.
        if (type != XmlPullParser.START_TAG || parser.name != "font-family") {
            return null
        }
        val entries = ArrayList<FontEntry>()
        // Reads to the end of the document, so font tags at any depth count, not only direct
        // children.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "font") {
                val a = resources.obtainAttributes(parser, ATTRS)
                // Indices follow the order of ATTRS. Missing values give resource id 0, weight 400
                // and upright; only fontStyle 1 counts as italic.
                entries.add(FontEntry(a.getResourceId(0, 0), a.getInt(1, 400), a.getInt(2, 0) == 1))
                // Hands the TypedArray back to the framework, so a must not be read after this.
                a.recycle()
            }
        }
        return FontFamily(entries)
    }
}
