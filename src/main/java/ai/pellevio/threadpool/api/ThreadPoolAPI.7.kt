package ai.pellevio.threadpool.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ThreadPoolAPI {
    private fun parseTopicRow(row: JsonObject): TopicRow? {
        val id = row["id"]?.jsonPrimitive?.contentOrNull ?: return null
        val title = row["title"]?.jsonPrimitive?.contentOrNull ?: ""
        val summary = row["summary"]?.jsonPrimitive?.contentOrNull ?: ""
        val attention = row["attention"]?.jsonPrimitive?.contentOrNull ?: "participated"
        val following = row["following"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: true
        val reviveOnActivity = row["reviveOnActivity"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: true

        val entityKeys = row["entityKeys"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        // People entries may be plain names or person objects.
        val peopleNames = row["people"]?.jsonArray?.mapNotNull {
            (it as? JsonPrimitive)?.contentOrNull
                ?: it.jsonObject["display_name"]?.jsonPrimitive?.contentOrNull
                ?: it.jsonObject["displayName"]?.jsonPrimitive?.contentOrNull
                ?: it.jsonObject["name"]?.jsonPrimitive?.contentOrNull
        } ?: emptyList()
        val peopleDetail = row["people"]?.jsonArray?.mapNotNull { el ->
            val p = el as? JsonObject ?: return@mapNotNull null
            val name = p["display_name"]?.jsonPrimitive?.contentOrNull
                ?: p["displayName"]?.jsonPrimitive?.contentOrNull
                ?: p["name"]?.jsonPrimitive?.contentOrNull
                ?: return@mapNotNull null
            if (name.isBlank()) return@mapNotNull null
            val involvement = p["involvement"]?.jsonPrimitive?.contentOrNull ?: "—"
            val relation = p["relation"]?.jsonPrimitive?.contentOrNull ?: "—"
            val lastAt = p["last_at"]?.jsonPrimitive?.contentOrNull
                ?: p["lastAt"]?.jsonPrimitive?.contentOrNull
                ?: ""
            TopicPersonRow(name = name, involvement = involvement, relation = relation, lastAt = lastAt)
        } ?: emptyList()

        val sourcePlaces = sourcePlacesFromRow(row)
        val blockedBy = row["blockedBy"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }
            ?: row["blocked_by"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }
            ?: emptyList()
        val blocking = row["blocking"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        val threads = row["threads"]?.jsonArray?.mapNotNull { el ->
            val th = el.jsonObject
            val tid = th["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val threadStatements = th["statements"]?.jsonArray?.mapNotNull { stmtEl ->
                val s = stmtEl.jsonObject
                val what = s["what"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val who = s["who"]?.jsonPrimitive?.contentOrNull ?: "unknown"
                val kind = s["kind"]?.jsonPrimitive?.contentOrNull
                val `when` = s["when"]?.jsonPrimitive?.contentOrNull ?: ""
                TopicStatementRow(who, what, kind, `when`)
            } ?: emptyList()
            TopicThreadRow(
                id = tid,
                title = th["title"]?.jsonPrimitive?.contentOrNull ?: "",
                summary = th["summary"]?.jsonPrimitive?.contentOrNull ?: "",
                platform = th["platform"]?.jsonPrimitive?.contentOrNull ?: "",
                lastActivity = th["lastActivity"]?.jsonPrimitive?.contentOrNull ?: "",
                statements = threadStatements,
                sourceLinks = parseTopicSourceLinks(th["sourceLinks"]),
            )
        } ?: emptyList()
        val sourceLinks = parseTopicSourceLinks(row["sourceLinks"])
        val sourceLinkCount = row["sourceLinkCount"]?.jsonPrimitive?.int ?: sourceLinks.size
        val encryptionVersion = row["encryptionVersion"]?.jsonPrimitive?.int
            ?: row["encryption_version"]?.jsonPrimitive?.int
            ?: 0
        val encryptedPayload = asBase64String(row["encryptedPayload"] ?: row["encrypted_payload"])
        val statements = row["statements"]?.jsonArray?.mapNotNull { el ->
            val s = el.jsonObject
            val what = s["what"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            TopicStatementRow(
                who = s["who"]?.jsonPrimitive?.contentOrNull ?: "unknown",
                what = what,
                kind = s["kind"]?.jsonPrimitive?.contentOrNull,
                `when` = s["when"]?.jsonPrimitive?.contentOrNull ?: "",
            )
        } ?: emptyList()
        val lastActivity = row["lastActivity"]?.jsonPrimitive?.contentOrNull ?: ""

        return TopicRow(
            id = id,
            title = title,
            summary = summary,
            attention = attention,
            following = following,
            reviveOnActivity = reviveOnActivity,
            entityKeys = entityKeys,
            people = peopleNames,
            sourcePlaces = sourcePlaces,
            blockedBy = blockedBy,
            blocking = blocking,
            sourceLinkCount = sourceLinkCount,
            sourceLinks = sourceLinks,
            threads = threads,
            peopleDetail = peopleDetail,
            encryptionVersion = encryptionVersion,
            encryptedPayload = encryptedPayload,
            statements = statements,
            lastActivity = lastActivity,
        )
    }

}
