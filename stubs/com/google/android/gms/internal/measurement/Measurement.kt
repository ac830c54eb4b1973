// Stand-in for the two measurement classes that TaggedHolder imports from Play services.
package com.google.android.gms.internal.measurement

/** A measurement event; a clone copies its params, so the two share nothing. */
class c_2(val name: String, val timestampMs: Long, params: Map<String, Any?>?) : Cloneable {
    val params: MutableMap<String, Any?> = HashMap(params ?: emptyMap())

    public override fun clone(): Any = c_2(name, timestampMs, params)
}

/** A measurement source that keeps the listeners registered on it. */
class n6_2 {
    val listeners = ArrayList<Any>()

    fun B(listener: Any) {
        listeners.add(listener)
    }
}
