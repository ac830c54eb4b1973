// Stand-in for the androidx factory that TaggedHolder imports as h_2.
package androidx.datastore.preferences.protobuf

import androidx.lifecycle.v0_2
import androidx.lifecycle.y0_2

/** Makes a model with its no-argument constructor. */
open class h_2 : y0_2 {
    override fun <T : v0_2> b(modelClass: Class<T>): T = modelClass.getDeclaredConstructor().newInstance()
}
