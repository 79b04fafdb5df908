/*
 * Connects on-device whisper.cpp transcription to meeting transcript lines. start prepares a
 * transcriber: with a supplied spawn it needs only the model, and otherwise it needs the full
 * bundle and runs the CLI as a process. It can also start a microphone engine whose callbacks go
 * through feedWindow. Lines that pass the MeetingSttHook check in feedLine are queued until
 * drainLines takes them. stop resets all state so start can run again.
 */
package ai.pellevio.threadpool.meeting

import android.content.Context
import java.util.UUID

/** Bridge between on-device STT and meeting transcript lines. */
class OnDeviceAudioAdapter(
    private val transcribeWindow: ((FloatArray, MeetingAudioTrack) -> List<TranscriptLine>)? = null,
) {
    val sessionId: String = UUID.randomUUID().toString()
    var status: String = "idle"
        private set
    @Volatile
    var isRunning: Boolean = false
        private set

    private var mic: AndroidMeetingMicEngine? = null
    private var transcriber: WhisperCppMeetingTranscriber? = null

    /**
     * Normalized text of the last accepted line, passed to shouldAccept to judge each new line.
     */
    private var lastAcceptedText: String? = null
    private val pendingLines = mutableListOf<TranscriptLine>()

    @Synchronized // fed from the microphone's thread, drained from the capture loop
    fun feedLine(line: TranscriptLine) {
        if (!isRunning) return
        if (!MeetingSttHook.shouldAccept(line, lastAcceptedText)) return
        val normalized = MeetingSttHook.normalizeText(line.text)
        lastAcceptedText = normalized
        pendingLines.add(line.copy(text = normalized))
    }

    /**
     * Without an injected function or a prepared transcriber, as after start with loadWhisper
     * false, the window is dropped.
     */
    fun feedWindow(samples: FloatArray, track: MeetingAudioTrack = MeetingAudioTrack.microphone) {
        if (!isRunning) return
        val lines = transcribeWindow?.invoke(samples, track)
            ?: transcriber?.transcribeWindow(samples, track)
            ?: return
        lines.forEach { feedLine(it) }
    }

    fun start(
        context: Context,
        loadWhisper: Boolean = true,
        startMic: Boolean = loadWhisper,
        spawn: WhisperCppSpawn? = null,
    ) {
        // A second start while running does nothing. The queue and last text are reset so nothing
        // from an earlier session carries over.
        if (isRunning) return
        lastAcceptedText = null
        pendingLines.clear()
        if (loadWhisper) {
            val prepared = if (spawn != null) {
                val resourcesRoot = MeetingWhisperCppModel.ensureModel(context)
                WhisperCppMeetingTranscriber(resourcesRoot, spawn).apply { prepare() }
            } else {
                val bundle = MeetingWhisperCppModel.ensureBundle(context)
                WhisperCppMeetingTranscriber(
                    resourcesRoot = bundle.resourcesRoot,
                    spawn = WhisperCppMeetingTranscriber.processSpawn(
                        cliPath = bundle.cliPath,
                        modelPath = MeetingWhisperCppModel.modelPath(bundle.resourcesRoot),
                    ),
                ).apply { prepare() }
            }
            // If ensureBundle, ensureModel or prepare throws, execution never gets here, so
            // isRunning stays false and no microphone is started.
            transcriber = prepared
            // Set before the microphone starts, because feedWindow and feedLine drop input while
            // this is false.
            isRunning = true
            if (startMic) {
                val engine = AndroidMeetingMicEngine()
                engine.start { track, samples -> feedWindow(samples, track) }
                mic = engine
            }
            status = "Listening — on-device whisper.cpp (speakerphone tier)"
        } else {
            isRunning = true
            status = "Listening — STT hook active"
        }
    }

    @Synchronized // clears the lines the microphone's thread adds
    fun stop() {
        // Cleared first, so windows or lines still arriving from the microphone are dropped.
        isRunning = false
        mic?.stop()
        mic = null
        transcriber = null
        lastAcceptedText = null
        pendingLines.clear()
        status = "idle"
    }

    @Synchronized
    fun drainLines(): List<TranscriptLine> {
        if (pendingLines.isEmpty()) return emptyList()
        val drained = pendingLines.toList()
        pendingLines.clear()
        return drained
    }
}
