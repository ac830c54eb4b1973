/*
 * Carries an Android context as one object.
 */
package platform

import android.content.Context

class AppContextHolder(val context: Context)
