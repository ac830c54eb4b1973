/*
 * Loads a typeface in a requested style from a parsed font family. createFromFontFamily picks the
 * nearest entry, has FontFileLoader copy that resource to a temporary file and load it, caches the
 * result in a 16-entry LRU cache and reports success or failure to the callback.
 */
package typeface

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.util.LruCache
import app.holder.FontLoadCallback
import fontxml.FontFamily
import java.io.File
import kotlin.math.abs

class FontFileLoader {
    /** Copies the font resource to a temporary file and loads it from there; null when that fails. */
    fun createFromResourcesFontFile(
        context: Context,
        resources: Resources,
        id: Int,
        path: String,
        style: Int,
    ): Typeface? {
        var file: File? = null
        return try {
            // Any exception while creating, copying or loading gives null, and the finally block
            // deletes the temporary file whenever one was made, including after a successful load.
            file = File.createTempFile("font", null, context.cacheDir)
            resources.openRawResource(id).use { input -> file.outputStream().use { input.copyTo(it) } }
            Typeface.createFromFile(file)
        } catch (e: Exception) {
            null
        } finally {
            file?.delete()
        }
    }
}

object TypefaceLoader {
    @JvmField
    val fontCache = LruCache<String, Typeface>(16)

    @JvmField
    val impl = FontFileLoader()

    @JvmStatic
    fun createResourceUid(resources: Resources, id: Int, path: String, cookie: Int, style: Int): String =
        listOf(resources.getResourcePackageName(id), path, cookie, id, style).joinToString("-")

    /** Loads the family's entry nearest [style], caches it and tells [callback]. */
    @JvmStatic
    fun createFromFontFamily(
        context: Context,
        family: FontFamily,
        resources: Resources,
        id: Int,
        path: String,
        cookie: Int,
        style: Int,
        callback: FontLoadCallback,
    ): Typeface? {
        val weight = if (style and Typeface.BOLD != 0) 700 else 400
        val italic = style and Typeface.ITALIC != 0
        // Scores weight distance times 2, plus 1 for an italic mismatch. E.g. a bold request (700,
        // upright) against 400 upright, 700 italic and 700 upright scores 600, 1 and 0, so the
        // last is picked. Ties go to the earlier entry; an empty family gives null.
        val entry = family.entries.minByOrNull { abs(it.weight - weight) * 2 + if (it.italic == italic) 0 else 1 }
        val typeface = entry?.let { impl.createFromResourcesFontFile(context, resources, it.resourceId, path, style) }
        if (typeface != null) {
            fontCache.put(createResourceUid(resources, id, path, cookie, style), typeface)
            callback.notifyLoaded(typeface)
        } else {
            // Reached for an empty family or a failed file load.
            callback.notifyFailed()
        }
        return typeface
    }
}
