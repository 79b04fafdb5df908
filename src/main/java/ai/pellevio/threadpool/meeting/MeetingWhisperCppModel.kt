/*
 * Finds and prepares the whisper.cpp model file and command-line binary that meeting transcription
 * needs. ensureBundle calls ensureModel first, which copies the model from APK assets into app
 * file storage and returns that storage root. It then calls requireNativeCli, which finds the
 * binary in the app's native library directory. Either step throws IllegalStateException with a
 * setup message when something is missing. The listing checks take a plain list of filenames, such
 * as one from listDir, so they do no file access themselves.
 */
package ai.pellevio.threadpool.meeting

import android.content.Context
import java.io.File

object MeetingWhisperCppModel {
    const val MODEL_ID = "ggml-base.en.bin"
    const val BUNDLE_SUBDIR = "WhisperCpp"

    const val NATIVE_CLI_LIB = "libwhisper_cli.so"

    val CLI_NAMES = listOf("whisper-cli", NATIVE_CLI_LIB, "", "main")

    fun bundleDir(resourcesRoot: String): String =
        "$resourcesRoot/$BUNDLE_SUBDIR"

    fun modelPath(resourcesRoot: String, modelId: String = MODEL_ID): String =
        "${bundleDir(resourcesRoot)}/$modelId"

    /**
     * The match follows CLI_NAMES order, not listing order, so the listing ["main", "whisper-cli"]
     * gives "<root>/WhisperCpp/whisper-cli". Returns null when no name matches.
     */
    fun cliPath(listing: List<String>, resourcesRoot: String): String? {
        val cli = CLI_NAMES.firstOrNull { name -> listing.any { it == name } } ?: return null
        return "${bundleDir(resourcesRoot)}/$cli"
    }

    fun isValidModelFile(exists: Boolean): Boolean = exists

    /**
     * A bundle needs the model and at least one of the CLI_NAMES entries.
     */
    fun isValidBundle(listing: List<String>): Boolean =
        listing.any { it == MODEL_ID } && CLI_NAMES.any { cli -> listing.any { it == cli } }

    fun isValidModelListing(listing: List<String>): Boolean = listing.any { it == MODEL_ID }

    /**
     * Returns the first non-blank candidate whose listing contains MODEL_ID. If none has it,
     * returns the first non-blank candidate anyway, or an empty string when every candidate is
     * blank. listingFor receives the root itself.
     */
    fun resolveResourcesRoot(candidates: List<String>, listingFor: (String) -> List<String>): String {
        for (root in candidates) {
            if (root.isBlank()) continue
            if (isValidModelListing(listingFor(root))) return root
        }
        return candidates.firstOrNull { it.isNotBlank() } ?: ""
    }

    fun missingBundledModelMessage(modelId: String = MODEL_ID): String =
        "Bundled whisper.cpp model \"$modelId\" not found. " +
            "Run scripts/fetch-whisper-cpp-model.sh before release builds."

    fun missingBundleMessage(): String =
        "Bundled whisper.cpp STT bundle incomplete. " +
            "Run scripts/fetch-whisper-cpp-model.sh and scripts/fetch-whisper-cpp-android.sh before release builds."

    /**
     * A null from File.list, such as for a path that is not a directory, becomes an empty list.
     */
    fun listDir(dir: File): List<String> = dir.list()?.toList().orEmpty()

    fun nativeLibraryDir(context: Context): File {
        val path = context.applicationInfo.nativeLibraryDir
        if (path.isNullOrBlank()) {
            throw IllegalStateException(missingBundleMessage())
        }
        return File(path)
    }

    fun nativeCliFile(nativeLibraryDir: File): File =
        File(nativeLibraryDir, NATIVE_CLI_LIB)

    /**
     * A missing or zero-length binary counts as an incomplete bundle. Otherwise the file is marked
     * executable for all users when it is not already executable.
     */
    fun requireNativeCli(nativeLibraryDir: File): File {
        val cli = nativeCliFile(nativeLibraryDir)
        if (!cli.exists() || cli.length() == 0L) {
            throw IllegalStateException(missingBundleMessage())
        }
        if (!cli.canExecute()) {
            cli.setExecutable(true, false)
        }
        return cli
    }

    /**
     * Returns the files-directory root, not the model path. An existing non-empty model file is
     * reused without copying.
     */
    fun ensureModel(context: Context): String {
        val filesRoot = context.filesDir
        val destDir = File(filesRoot, BUNDLE_SUBDIR).also { it.mkdirs() }
        val dest = File(destDir, MODEL_ID)
        if (dest.exists() && dest.length() > 0) {
            return filesRoot.path
        }
        // Copy the bundled model out of the APK assets into app storage; it takes its name only once complete.
        val assetPath = "$BUNDLE_SUBDIR/$MODEL_ID"
        val part = File(destDir, "$MODEL_ID.part")
        val copied = runCatching {
            context.assets.open(assetPath).use { input ->
                part.outputStream().use { output -> input.copyTo(output) }
            }
            // The Boolean from renameTo becomes the result, and any exception, such as a missing
            // asset, turns into false through getOrDefault.
            part.renameTo(dest)
        }.getOrDefault(false)
        // Both the partial and the final file are removed before throwing, so the next call starts
        // a fresh copy.
        if (!copied || !dest.exists() || dest.length() == 0L) {
            part.delete()
            dest.delete()
            throw IllegalStateException(missingBundledModelMessage())
        }
        return filesRoot.path
    }

    fun ensureBundle(context: Context): WhisperCppBundle {
        val root = ensureModel(context)
        val cli = requireNativeCli(nativeLibraryDir(context))
        return WhisperCppBundle(resourcesRoot = root, cliPath = cli.absolutePath)
    }
}
