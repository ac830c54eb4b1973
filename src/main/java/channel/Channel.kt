package channel

interface EventStreamHandler {
    /**
     * The events sink is nullable, so implementations must handle null.
     */
    fun onListen(arguments: Any?, events: Events?)

    fun onCancel(arguments: Any?)
}

/** Handed in by the caller: receives the stream's events. */
interface Events {
    fun success(event: Any?)
}

interface EventEmitter : Events
