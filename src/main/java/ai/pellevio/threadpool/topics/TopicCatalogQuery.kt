/*
 * Joins filter, limit and offset with '&', adding q only when its trimmed text is non-empty;
 * ("all", 20, 0, " a b ") gives filter=all&limit=20&offset=0&q=a+b.
 */
package ai.pellevio.threadpool.topics

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

object TopicCatalogQuery {
    @Throws(UnsupportedEncodingException::class)
    fun build(filter: String, limit: Int, offset: Int, q: String? = null): String {
        val parts = mutableListOf(
            "filter=$filter",
            "limit=$limit",
            "offset=$offset",
        )
        val trimmed = q?.trim().orEmpty()
        if (trimmed.isNotEmpty()) {
            parts += "q=${URLEncoder.encode(trimmed, Charsets.UTF_8.name())}"
        }
        return parts.joinToString("&")
    }
}
