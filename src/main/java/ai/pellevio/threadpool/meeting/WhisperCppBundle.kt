package ai.pellevio.threadpool.meeting

/**
 * Resources root and whisper-cli path of a bundled whisper.cpp install.
 */
data class WhisperCppBundle(
    val resourcesRoot: String,
    val cliPath: String,
)
