/*
 * Persists the whole list of Ask conversations as one JSON array in app-private storage: load
 * decodes it, and save overwrites it in full.
 */
package ai.pellevio.threadpool.ask

import android.content.Context
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object AskChatStore {
    /**
     * Unknown keys are skipped when reading, and default values are still written when saving.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private fun file(context: Context): File {
        val dir = File(context.filesDir, "PelleVio/ThreadPool")
        // Runs on every access, so the first save finds its directory.
        dir.mkdirs()
        return File(dir, "ask-chats.json")
    }
    fun load(context: Context): List<AskConversation> {
        val f = file(context)
        if (!f.exists()) return emptyList()
        // Unreadable or malformed data yields an empty list
        return runCatching {
            json.decodeFromString(ListSerializer(AskConversation.serializer()), f.readText())
        }.getOrDefault(emptyList())
    }
    fun save(context: Context, items: List<AskConversation>) {
        file(context).writeText(json.encodeToString(ListSerializer(AskConversation.serializer()), items))
    }
}
