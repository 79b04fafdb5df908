/*
 * Outcome of one whisper.cpp run: the exit status plus the captured output text.
 */
package ai.pellevio.threadpool.meeting

data class WhisperCppSpawnResult(
    val status: Int,
    val stdout: String = "",
    val stderr: String = "",
)
