package ai.pellevio.threadpool.meeting

import java.io.IOException

/** Runs whisper.cpp on a WAV file. */
fun interface WhisperCppSpawn {
    /**
     * Declares the checked exceptions so Java callers must handle them.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun transcribeWav(command: String, wavFile: java.io.File, jsonFile: java.io.File): WhisperCppSpawnResult
}
