/*
 * Reads attributes through TaggedHolder.fromAttributes from framework XML resources under
 * Robolectric, and checks the typed readers, recycling and font loading. Each holder comes from a
 * parser moved to a chosen start tag, and attribute indices are positions in a sorted id array.
 */
package app.holder

import android.graphics.Color
import android.graphics.Typeface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser

/** The framework's own layouts and selectors give the attribute sets, as a view inflated from them would. */
@RunWith(RobolectricTestRunner::class)
class AttributesTest {
    /**
     * Sorted because obtainAttributes expects ascending ids; readers take positions in this sorted
     * array, found through at, so the listing order does not matter.
     */
    private val attrs = intArrayOf(
        android.R.attr.id, android.R.attr.maxLines, android.R.attr.paddingStart, android.R.attr.textColor,
        android.R.attr.text, android.R.attr.singleLine, android.R.attr.background, android.R.attr.color,
        android.R.attr.drawable,
    ).apply { sort() }

    /**
     * The position in the sorted array, or -1 for an id that is not listed.
     */
    private fun at(attr: Int) = attrs.indexOf(attr)

    /** A holder for the [tag]th start tag of the XML resource [xml]. */
    private fun holder(xml: Int, tag: Int = 1): TaggedHolder {
        val context = RuntimeEnvironment.getApplication()
        val parser = context.resources.getXml(xml)
        var seen = 0
        // Counts only START_TAG events, so tag 1 is the root element and tag 4 is the fourth
        // element in document order.
        while (seen < tag) {
            if (parser.next() == XmlPullParser.START_TAG) seen++
        }
        return TaggedHolder.fromAttributes(context, parser, attrs, 0)
    }

    /**
     * Records each loaded typeface and counts failures, so tests can see which callback ran and
     * how often.
     */
    private class Callback : FontLoadCallback {
        val loaded = ArrayList<Typeface>()
        var failed = 0

        override fun notifyLoaded(typeface: Typeface) {
            loaded += typeface
        }

        override fun notifyFailed() {
            failed++
        }
    }

    @Test
    fun attributeReadersReturnTheStyledValues() {
        val header = holder(android.R.layout.browser_link_context_header)
        // The same tag gives one present attribute and one absent attribute.
        assertTrue(header.hasAttribute(at(android.R.attr.maxLines)))
        assertFalse(header.hasAttribute(at(android.R.attr.text)))
        assertEquals(2, header.getIntAttr(at(android.R.attr.maxLines), 0))
        // Both pixel readers are expected to give 10 for this padding.
        assertEquals(10, header.getDimensionPixelOffsetAttr(at(android.R.attr.paddingStart), 0))
        assertEquals(10, header.getDimensionPixelSizeAttr(at(android.R.attr.paddingStart), 0))
        assertEquals(android.R.id.title, header.getResourceIdAttr(at(android.R.attr.id), 0))
        assertEquals(Color.WHITE, header.getColorStateListAttr(at(android.R.attr.textColor))!!.defaultColor)
        // Attributes absent from the tag give null rather than a default.
        assertNull(header.getColorStateListAttr(at(android.R.attr.color)))
        assertNull(header.getDrawableAttr(at(android.R.attr.background)))
        header.recycleAttributes()
        // Once recycled, any further read is expected to throw.
        assertThrows(RuntimeException::class.java) { header.hasAttribute(0) }

        val empty = holder(android.R.layout.list_content, 4)
        // On the fourth element of list_content, singleLine is expected true, and text points at a
        // string resource that both getStringAttr and getTextAttr resolve.
        assertTrue(empty.getBooleanAttr(at(android.R.attr.singleLine), false))
        assertEquals(
            RuntimeEnvironment.getApplication().getString(empty.getResourceIdAttr(at(android.R.attr.text), 0)),
            empty.getStringAttr(at(android.R.attr.text)),
        )
        assertEquals(empty.getStringAttr(at(android.R.attr.text)), empty.getTextAttr(at(android.R.attr.text)).toString())

        // The second tag of this color selector is an item whose color is expected to be white.
        val literal = holder(android.R.color.tab_indicator_text, 2)
        assertEquals(Color.WHITE, literal.getColorStateListAttr(at(android.R.attr.color))!!.defaultColor)
        // A background given as a drawable resource is expected to load.
        assertNotNull(holder(android.R.layout.simple_list_item_activated_1).getDrawableAttr(at(android.R.attr.background)))
    }

    @Test
    fun loadFontLoadsCachesOrFails() {
        val callback = Callback()
        // An absent attribute gives null without calling either callback method.
        assertNull(holder(android.R.layout.browser_link_context_header).loadFont(at(android.R.attr.text), 0, callback))
        assertEquals(0, callback.failed)
        // A string or a color is not a font, so each call gives null and runs notifyFailed once.
        assertNull(holder(android.R.layout.list_content, 4).loadFont(at(android.R.attr.text), 0, callback))
        assertEquals(1, callback.failed)
        assertNull(holder(android.R.layout.select_dialog_item).loadFont(at(android.R.attr.textColor), 0, callback))
        assertEquals(2, callback.failed)

        // The drawable attribute on the selector's second tag is expected to load as a font in
        // bold.
        val font = holder(android.R.drawable.btn_default, 2)
        val loaded = font.loadFont(at(android.R.attr.drawable), Typeface.BOLD, callback)!!
        // A second request in the same style is expected to return the cached instance and still
        // notify the callback.
        assertSame(loaded, font.loadFont(at(android.R.attr.drawable), Typeface.BOLD, callback))
        assertEquals(listOf(loaded, loaded), callback.loaded)
    }
}
