/*
 * Load a color state list or drawable by id through the context, which applies its own theme.
 */
package res

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable

object CompatResources {
    @JvmStatic
    fun getColorStateList(context: Context, id: Int): ColorStateList? = context.getColorStateList(id)

    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)
}
