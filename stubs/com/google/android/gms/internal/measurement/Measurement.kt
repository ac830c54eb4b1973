// Stand-in for the two measurement classes that TaggedHolder imports from Play services, which
// are not served.
package com.google.android.gms.internal.measurement

/** A measurement event; a clone copies its params, so the two share nothing. */
class MeasurementEvent(
    val name: String,
    val timestampMs: Long,
    params: Map<String, Any?>?,
) : Cloneable {
    val params: MutableMap<String, Any?> = HashMap(params ?: emptyMap())

    public override fun clone(): Any = MeasurementEvent(name, timestampMs, params)
}

/** A measurement source that keeps the listeners registered on it. */
class MeasurementSource {
    val listeners = ArrayList<Any>()

    fun addListener(listener: Any) {
        listeners.add(listener)
    }
}
