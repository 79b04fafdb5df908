/*
 * Names and checks the bundled WhisperKit model folder, which lives at
 * resourcesRoot/WhisperKit/modelId. A listing is valid only when, for each of the three required
 * components, some filename starts with that component name, so a file named
 * "AudioEncoder.mlmodelc" satisfies AudioEncoder.
 */
package ai.pellevio.threadpool.meeting

object MeetingWhisperModel {
    const val DEFAULT_MODEL_ID = "openai_whisper-base.en"
    const val BUNDLE_SUBDIRECTORY = "WhisperKit"
    const val PLACEHOLDER_LINE = "Listening — on-device STT active."

    val REQUIRED_COMPONENTS =
        listOf("MelSpectrogram", "AudioEncoder", "TextDecoder")

    fun modelFolderPath(resourcesRoot: String, modelId: String = DEFAULT_MODEL_ID): String =
        "$resourcesRoot/$BUNDLE_SUBDIRECTORY/$modelId"

    fun isValidModelFolder(listing: List<String>): Boolean =
        REQUIRED_COMPONENTS.all { component ->
            listing.any { filename -> filename.startsWith(component) }
        }

    fun missingBundledModelMessage(modelId: String = DEFAULT_MODEL_ID): String =
        "Bundled WhisperKit model \"$modelId\" not found. " +
            "Reinstall ThreadPool or run scripts/fetch-whisperkit-model.sh."
}
