/*
 * Shared audio types: one zero-capacity direct buffer in native byte order for all stages, a
 * format triple whose NOT_SET value has -1 in every field, and the mutable state of a speed and
 * pitch changer.
 */
package audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer

interface AudioStage {
    companion object {
        @JvmField
        val EMPTY_BUFFER: ByteBuffer = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder())
    }
}

data class AudioFormatInfo(val sampleRate: Int, val channelCount: Int, val encoding: Int) {
    companion object {
        @JvmField
        val NOT_SET = AudioFormatInfo(-1, -1, -1)
    }
}

class SpeedChanger : AudioStage {
    var speed = 0f
    var pitch = 0f
    var pendingOutputSampleRate = 0
    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pendingInputFormat: AudioFormatInfo
    lateinit var pendingOutputFormat: AudioFormatInfo
    lateinit var inputFormat: AudioFormatInfo
    lateinit var outputFormat: AudioFormatInfo
    lateinit var buffer: ByteBuffer
    lateinit var shortBuffer: ShortBuffer
    lateinit var outputBuffer: ByteBuffer
}
