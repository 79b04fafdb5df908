/*
 * Converts audio between forms by averaging channels to mono, linearly resampling (16 kHz by
 * default), mapping float samples in [-1, 1] to and from 16-bit PCM, and packing samples into a
 * mono WAV byte array. writeWav calls floatToInt16 itself; the other functions stand alone for
 * callers to chain.
 */
package ai.pellevio.threadpool.meeting

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object MeetingPcm {
    fun monoMix(channels: List<FloatArray>): FloatArray {
        if (channels.isEmpty()) return FloatArray(0)
        // A single channel is returned as the same array, not a copy.
        if (channels.size == 1) return channels[0]
        // Unequal channels are cut to the shortest, so trailing samples of longer ones are
        // dropped.
        val n = channels.minOf { it.size }
        val out = FloatArray(n)
        for (i in 0 until n) {
            var s = 0f
            for (ch in channels) s += ch[i]
            out[i] = s / channels.size
        }
        return out
    }

    fun resampleLinear(samples: FloatArray, sourceRate: Int, targetRate: Int = 16000): FloatArray {
        if (samples.isEmpty() || sourceRate <= 0 || targetRate <= 0) return FloatArray(0)
        if (sourceRate == targetRate) return samples
        val ratio = sourceRate.toDouble() / targetRate.toDouble()
        // For example, 48000 to 16000 gives ratio 3, so 4800 samples become 1600; the result
        // always has at least one sample.
        val outLen = max(1, floor(samples.size / ratio).toInt())
        val out = FloatArray(outLen)
        for (i in 0 until outLen) {
            val srcPos = i * ratio
            val idx0 = srcPos.toInt()
            // Clamping idx1 stops the final output from reading past the end, so the last sample
            // is repeated there.
            val idx1 = min(samples.size - 1, idx0 + 1)
            val frac = (srcPos - idx0).toFloat()
            out[i] = samples[idx0] * (1f - frac) + samples[idx1] * frac
        }
        return out
    }

    fun floatToInt16(samples: FloatArray): ShortArray {
        val out = ShortArray(samples.size)
        for (i in samples.indices) {
            val v = samples[i].coerceIn(-1f, 1f)
            // Negatives scale by 32768 and positives by 32767, so -1 maps to -32768 and 1 to 32767
            // without overflow.
            out[i] = if (v < 0f) (v * 32768.0f).toInt().toShort() else (v * 32767.0f).toInt().toShort()
        }
        return out
    }

    fun pcm16leToFloat(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset): FloatArray {
        // An odd trailing byte is ignored.
        val n = length / 2
        if (n <= 0) return FloatArray(0)
        val out = FloatArray(n)
        val buf = ByteBuffer.wrap(bytes, offset, n * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until n) {
            val s = buf.short.toInt()
            out[i] = if (s < 0) s / 32768.0f else s / 32767.0f
        }
        return out
    }

    // Mono 16-bit PCM WAV: 44-byte header followed by little-endian samples.
    fun writeWav(samples: FloatArray, sampleRate: Int = 16000): ByteArray {
        val pcm = floatToInt16(samples)
        val dataLen = pcm.size * 2
        val out = ByteArrayOutputStream(44 + dataLen)
        fun writeStr(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
        fun writeU32(value: Int) {
            out.write(value and 0xff)
            out.write(value shr 8 and 0xff)
            out.write(value shr 16 and 0xff)
            out.write(value shr 24 and 0xff)
        }
        fun writeU16(value: Int) {
            out.write(value and 0xff)
            out.write(value shr 8 and 0xff)
        }
        writeStr("RIFF")
        // Counts everything after this field, which is the 36 remaining header bytes plus the
        // sample data.
        writeU32(36 + dataLen)
        writeStr("WAVE")
        writeStr("fmt ")
        writeU32(16)
        // Format 1 is PCM, with one channel, byte rate of sampleRate times 2, block align 2 and 16
        // bits per sample.
        writeU16(1)
        writeU16(1)
        writeU32(sampleRate)
        writeU32(sampleRate * 2)
        writeU16(2)
        writeU16(16)
        writeStr("data")
        writeU32(dataLen)
        ByteBuffer.allocate(dataLen).order(ByteOrder.LITTLE_ENDIAN).also { bb ->
            for (s in pcm) bb.putShort(s)
            out.write(bb.array())
        }
        return out.toByteArray()
    }
}
