package ai.pellevio.threadpool.meeting

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import java.util.concurrent.Executors

/**
 * Records the microphone as 16 kHz mono 16-bit PCM with [AudioRecord] on its own thread and hands
 * each full window on as float samples (the rate [MeetingPcm.writeWav] writes for whisper.cpp).
 */
class AndroidMeetingMicEngine {
    @Volatile
    private var running = false
    private var thread: Thread? = null

    @SuppressLint("MissingPermission") // callers check MeetingAndroidPermissions.hasMicPermission first
    fun start(onWindow: (MeetingAudioTrack, FloatArray) -> Unit) {
        // A second start while recording is ignored, and its callback is never used.
        if (running) return
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            CHANNEL,
            ENCODING,
            maxOf(minBuffer, SAMPLE_RATE * 2),
        )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("Microphone unavailable")
        }
        record.startRecording()
        // Set only after the recorder initialized and started; a failed start leaves the engine
        // stopped.
        running = true
        val handOn = Executors.newSingleThreadExecutor() // one per recording: its thread shuts it down at the end
        thread = Thread({
            // 5 s × 16000 samples × 2 bytes = 160000 bytes, which is 80000 samples per window.
            val window = ByteArray(SAMPLE_RATE * 2 * WINDOW_SECONDS)
            var filled = 0
            try {
                // When running turns false, a partly filled window is never handed on.
                while (running) {
                    val n = record.read(window, filled, window.size - filled)
                    // A negative count is an error code; the loop ends and the finally block
                    // releases the recorder.
                    if (n < 0) break
                    filled += n
                    if (filled == window.size) {
                        // Converted on the reading thread, before the next reads overwrite the
                        // buffer.
                        val samples = MeetingPcm.pcm16leToFloat(window)
                        // Handed on from another thread so that reading goes on while a window is transcribed;
                        // a window that fails is dropped.
                        handOn.execute {
                            runCatching { onWindow(MeetingAudioTrack.microphone, samples) }
                                .onFailure { Log.w(TAG, "window dropped: ${it.message}") }
                        }
                        filled = 0
                    }
                }
            } finally {
                record.stop()
                record.release()
                handOn.shutdown()
            }
        }, "meeting-mic").apply { start() }
    }

    /** Ends recording; the thread releases the recorder after its current read. */
    fun stop() {
        running = false
        thread = null
    }

    companion object {
        const val SAMPLE_RATE = 16000
        const val WINDOW_SECONDS = 5
        private const val TAG = "MeetingMic"
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
    }
}
