/*
 * Turns a window of float PCM samples into transcript lines by running the bundled whisper.cpp CLI
 * offline. prepare must succeed first: it checks the bundle listing, records the model and CLI
 * paths, and picks the spawn hook, either the injected one or one that launches the CLI process.
 * transcribeWindow then writes the samples as a WAV into a fresh temp directory, runs the hook,
 * reads the JSON result and passes the parsed timed segments to linesFromSegments. The directory
 * listing, spawn hook and clock are constructor parameters, so each can be replaced.
 */
package ai.pellevio.threadpool.meeting

import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline whisper.cpp transcriber over PCM windows.
 * Each slice is written to a temp WAV, run through `whisper-cli -oj`, and
 * parsed into [TranscriptLine] values.
 */
class WhisperCppMeetingTranscriber(
    private val resourcesRoot: String,
    private var spawn: WhisperCppSpawn? = null,
    private val listDirectory: (String) -> List<String> = { root ->
        MeetingWhisperCppModel.listDir(java.io.File(MeetingWhisperCppModel.bundleDir(root)))
    },
    private val clock: () -> String = { java.time.Instant.now().toString() },
) {
    // Both paths stay empty until prepare fills them; cliFile stays empty when the listing yields
    // no CLI path, and it is what transcribeWindow passes to the hook as the command.
    private var modelFile: String = ""
    private var cliFile: String = ""

    // Becomes true only at the end of a prepare call that did not throw; transcribeWindow refuses
    // to run before that.
    var isPrepared: Boolean = false
        private set
    var statusMessage: String = "idle"
        private set

    fun prepare() {
        val listing = listDirectory(resourcesRoot)
        // A missing model fails before any path or hook is set, so isPrepared stays false.
        if (!MeetingWhisperCppModel.isValidModelListing(listing)) {
            throw IllegalStateException(MeetingWhisperCppModel.missingBundledModelMessage())
        }
        modelFile = MeetingWhisperCppModel.modelPath(resourcesRoot)
        cliFile = MeetingWhisperCppModel.cliPath(listing, resourcesRoot) ?: ""
        // An injected hook wins; a process-backed hook is built only when none was given and a CLI
        // path was found.
        spawn = spawn ?: if (cliFile.isNotEmpty()) {
            processSpawn(cliFile, modelFile)
        } else {
            null
        }
        // This throws only when there is neither a hook nor a CLI path, so an injected hook alone
        // is enough.
        if (spawn == null && cliFile.isEmpty()) {
            throw IllegalStateException(MeetingWhisperCppModel.missingBundleMessage())
        }
        isPrepared = true
        statusMessage = "whisper.cpp ready"
    }

    /** Transcribe a window of PCM samples. */
    fun transcribeWindow(
        samples: FloatArray,
        track: MeetingAudioTrack = MeetingAudioTrack.microphone,
    ): List<TranscriptLine> {
        if (!isPrepared) error("whisper.cpp not loaded")
        // Empty input returns no lines without touching the disk or the CLI.
        if (samples.isEmpty()) return emptyList()
        val spawnHook = spawn ?: error(MeetingWhisperCppModel.missingBundleMessage())

        // createTempFile reserves a unique name, which is then replaced by a directory of that
        // name, so each call gets its own scratch folder.
        val dir = java.io.File.createTempFile("threadpool-whisper-", "").let { tmp ->
            tmp.delete()
            tmp.mkdirs()
            tmp
        }
        try {
            val wav = java.io.File(dir, "window.wav")
            val outJson = java.io.File(dir, "window.wav.json")
            wav.writeBytes(MeetingPcm.writeWav(samples))
            val result = spawnHook.transcribeWav(cliFile, wav, outJson)
            // A nonzero exit becomes an exception with the trimmed stderr text, or a generic
            // message when that text is empty.
            if (result.status != 0) {
                throw IllegalStateException(
                    result.stderr.trim().ifEmpty { "whisper.cpp failed" },
                )
            }
            // The JSON file is preferred; otherwise non-blank stdout is parsed, and the "[]"
            // default yields an empty list.
            val json = if (outJson.isFile) {
                outJson.readText()
            } else {
                result.stdout.takeIf { it.isNotBlank() } ?: "[]"
            }
            val segments = parseWhisperJson(json)
            return linesFromSegments(segments, track, clock())
        } finally {
            // Runs on success and on every exception, so the WAV and JSON never outlive the call.
            dir.deleteRecursively()
        }
    }

    companion object {
        /** Shells out to the bundled whisper-cli binary. */
        fun processSpawn(cliPath: String, modelPath: String): WhisperCppSpawn =
            object : WhisperCppSpawn {
                override fun transcribeWav(
                    command: String,
                    wavFile: java.io.File,
                    jsonFile: java.io.File,
                ): WhisperCppSpawnResult {
                    // A blank command falls back to the CLI path captured when the hook was built.
                    val exe = command.ifBlank { cliPath }
                    val process = ProcessBuilder(
                        exe,
                        "-m", modelPath,
                        "-f", wavFile.absolutePath,
                        "-oj",
                        "-l", "en",
                        "-np",
                    ).redirectErrorStream(true).start()
                    // stderr is merged into stdout, so all output is read before waitFor, and the
                    // same combined text fills both result fields.
                    val stdout = process.inputStream.bufferedReader().readText()
                    val code = process.waitFor()
                    return WhisperCppSpawnResult(code, stdout, stdout)
                }
            }

        /** Parse whisper.cpp `-oj` JSON (segments[] or transcription[]). */
        fun parseWhisperJson(raw: String): List<TimedTranscriptSegment> {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return emptyList()
            // Example: {"transcription":[{"text":" hi ","offsets":{"from":1500,"to":3200}}]} gives
            // one segment ("hi", 1.5, 3.2). A top-level array is read directly, and input starting
            // with neither brace nor bracket gives an empty list.
            val root = when {
                trimmed.startsWith("{") -> JSONObject(trimmed)
                trimmed.startsWith("[") -> JSONArray(trimmed)
                else -> return emptyList()
            }
            // "transcription" is checked before "segments"; an object with neither yields no
            // segments.
            val array = when (root) {
                is JSONObject ->
                    root.optJSONArray("transcription")
                        ?: root.optJSONArray("segments")
                        ?: JSONArray()
                else -> root as JSONArray
            }
            val out = mutableListOf<TimedTranscriptSegment>()
            for (i in 0 until array.length()) {
                // Non-object entries and blank text are skipped; missing offsets make both times
                // 0.
                val seg = array.optJSONObject(i) ?: continue
                val text = seg.optString("text").trim()
                if (text.isEmpty()) continue
                out.add(
                    TimedTranscriptSegment(
                        text = text,
                        // whisper-cli -oj: offsets{from,to} in milliseconds
                        startSeconds = (seg.optJSONObject("offsets")?.optDouble("from", 0.0) ?: 0.0).toFloat() / 1000f,
                        endSeconds = (seg.optJSONObject("offsets")?.optDouble("to", 0.0) ?: 0.0).toFloat() / 1000f,
                    ),
                )
            }
            return out
        }

        fun linesFromSegments(
            segments: List<TimedTranscriptSegment>,
            track: MeetingAudioTrack,
            whenIso: String,
        ): List<TranscriptLine> {
            // The fallback joins all segment texts with single spaces, so "hi" and "there" give
            // "hi there"; diarization is requested only for the microphone track.
            val fallback = segments.joinToString(" ") { it.text }
            return MeetingWhisperEmit.lines(
                segments = segments,
                fallbackText = fallback,
                track = track,
                diarizeMicrophone = track == MeetingAudioTrack.microphone,
                whenIso = whenIso,
            )
        }
    }
}
