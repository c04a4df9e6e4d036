/*
 * Reads a RIFF/WAVE file and gives 16 kHz mono 16-bit PCM for PcmPlayer: channels are mixed down
 * and the rate is resampled linearly. Bytes without a RIFF/WAVE header are already 16 kHz mono PCM
 * (a streamed reply's .pcm cache) and come back unchanged; a WAV that is not 16-bit PCM gives an
 * empty array.
 */
package com.valrara.voiceassistant

import java.nio.ByteBuffer
import java.nio.ByteOrder

object WavUtil {

    fun to16kMono(wav: ByteArray): ByteArray {
        if (wav.size < 12 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF" || String(wav, 8, 4, Charsets.US_ASCII) != "WAVE") return wav
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var channels = 0
        var rate = 0
        var bits = 0
        var idx = 12
        while (idx + 8 <= wav.size) {
            val id = String(wav, idx, 4, Charsets.US_ASCII)
            val size = b.getInt(idx + 4)
            val start = idx + 8
            // 流式写出的 WAV 常把长度写成 0 或 -1：按到文件末尾处理
            val end = if (size <= 0 || start + size > wav.size) wav.size else start + size
            if (id == "fmt " && end - start >= 16) {
                channels = b.getShort(start + 2).toInt()
                rate = b.getInt(start + 4)
                bits = b.getShort(start + 14).toInt()
            } else if (id == "data") {
                if (channels <= 0 || rate <= 0 || bits != 16) return ByteArray(0)
                return convert(b, start, (end - start) / (2 * channels), channels, rate)
            }
            idx = end + (size and 1)
        }
        return ByteArray(0)
    }

    private fun convert(b: ByteBuffer, start: Int, frames: Int, channels: Int, rate: Int): ByteArray {
        val mono = FloatArray(frames) { f ->
            var sum = 0
            for (c in 0 until channels) sum += b.getShort(start + (f * channels + c) * 2)
            sum.toFloat() / channels
        }
        val outFrames = (frames.toLong() * 16000 / rate).toInt()
        val out = ByteBuffer.allocate(outFrames * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until outFrames) {
            val pos = i.toDouble() * rate / 16000
            val j = pos.toInt()
            val next = if (j + 1 < frames) mono[j + 1] else mono[j]
            out.putShort((mono[j] + (next - mono[j]) * (pos - j)).toInt().toShort())
        }
        return out.array()
    }
}
