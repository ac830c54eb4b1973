package protobuf

import encoding.ObjectEncoder
import java.io.OutputStream

/** Encoders write to [output]. */
class ProtobufWriter(
    val output: OutputStream?,
    val objectEncoders: Map<Class<*>, ObjectEncoder>,
    val valueEncoders: Map<*, *>,
    val fallbackEncoder: ObjectEncoder?,
)
