/*
 * Loads one page of a space's topic catalog, or one topic's detail, from ThreadPoolAPI and turns
 * the server rows into display models, decrypting fields with the space key from SpaceKeyStore.
 * Both loaders set the space on the auth client, read the key, call the API, then hand the rows to
 * the internal decrypt functions. The decrypt functions take the key as a parameter, so they can
 * also be called directly with any key or none. Catalog rows with nothing readable are dropped.
 * Detail rows take statements, people and blocking data from the first source that has them.
 */
package ai.pellevio.threadpool.topics

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.api.TopicRow
import ai.pellevio.threadpool.auth.AuthSession
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.crypto.TopicE2EE
import ai.pellevio.threadpool.google.EmailSenderSkipStore

import android.content.Context

object TopicCatalogService {
    suspend fun loadCatalog(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        filter: String = "following",
        q: String = "",
        limit: Int = 20,
        offset: Int = 0,
    ): TopicCatalogPage {
        // The space id is set on the auth client before the same client is passed to the API call
        // below.
        auth.setSpaceId(spaceId)
        // The key may be null; it is passed unchanged to the decrypt step, which then has no key
        // to decrypt with.
        val sdk = SpaceKeyStore.sdk(context, spaceId)
        val page =
            ThreadPoolAPI.topicCatalog(
                auth = auth,
                session = session,
                filter = filter,
                limit = limit,
                offset = offset,
                q = q,
            )
        // Rows that decrypt to nothing are dropped, but total and hasMore still come from the
        // server. For example, 20 returned rows with 2 unreadable ones give 18 items, and total
        // still counts all of them.
        val decrypted = page.topics.mapNotNull { row -> decryptCatalogRow(row, sdk) }
        return TopicCatalogPage(topics = decrypted, total = page.total, hasMore = page.hasMore)
    }

    suspend fun loadDetail(
        context: Context,
        auth: SupabaseAuthClient,
        session: AuthSession,
        spaceId: String,
        topicId: String,
    ): TopicDetail {
        auth.setSpaceId(spaceId)
        val sdk = SpaceKeyStore.sdk(context, spaceId)
        val row = ThreadPoolAPI.topicDetail(auth, session, topicId)
        return decryptDetailRow(context, row, sdk, spaceId)
    }

    internal fun decryptCatalogRow(row: TopicRow, sdk: ByteArray?): TopicCatalogItem? {
        val (title, summary) =
            TopicE2EE.decryptFeedFields(
                title = row.title,
                summary = row.summary,
                encryptionVersion = row.encryptionVersion,
                encryptedPayloadBase64 = row.encryptedPayload,
                sdk = sdk,
            )
        // A row is dropped only when both fields are empty of content: the placeholder title and a
        // blank summary. A placeholder title with a real summary is kept as is.
        if (title == TopicE2EE.PLACEHOLDER && summary.isBlank()) return null
        return TopicCatalogItem(
            id = row.id,
            title = title.ifBlank { "Untitled" },
            summary = summary,
            attention = row.attention,
            following = row.following,
            reviveOnActivity = row.reviveOnActivity,
            lastActivity = row.lastActivity,
        )
    }

    internal fun decryptDetailRow(
        context: Context?,
        row: TopicRow,
        sdk: ByteArray?,
        spaceId: String? = null,
    ): TopicDetail {
        val (title, summary) =
            TopicE2EE.decryptFeedFields(
                title = row.title,
                summary = row.summary,
                encryptionVersion = row.encryptionVersion,
                encryptedPayloadBase64 = row.encryptedPayload,
                sdk = sdk,
            )
        // The full payload is decrypted only for encryption version 1 or higher when a key is
        // present. Otherwise it stays null, and later fields fall back to the row's plain values.
        val payload: TopicE2EE.Payload? =
            if (row.encryptionVersion >= 1 && sdk != null) TopicE2EE.decryptRow(row.encryptedPayload, sdk) else null
        // Statements from all threads are merged into one list, sorted descending by comparing
        // whenText as plain strings.
        val fromThreads =
            row.threads
                .flatMap { t ->
                    t.statements.map { st ->
                        TopicStatement(
                            who = st.who,
                            what = st.what,
                            kind = st.kind,
                            whenText = st.whenText,
                        )
                    }
                }
                .sortedByDescending { it.whenText }
        // Payload statements are string maps. A missing who becomes "unknown", a missing what or
        // when becomes empty, and entries with a blank what are discarded.
        val fromPayload =
            payload?.statements?.map { s ->
                TopicStatement(
                    who = s["who"] ?: "unknown",
                    what = s["what"].orEmpty(),
                    kind = s["kind"],
                    whenText = s["when"].orEmpty(),
                )
            }?.filter { it.what.isNotBlank() }
        // Prefer thread statements, then decrypted payload statements, then the row's own statements.
        val statements: List<TopicStatement> =
            when {
                fromThreads.isNotEmpty() -> fromThreads
                // fromPayload is null when there is no payload and may be empty after filtering.
                // Either way the row's own statements are used, in their original order.
                !fromPayload.isNullOrEmpty() -> fromPayload
                else -> row.statements.map { TopicStatement(it.who, it.what, it.kind, it.whenText) }
            }
        // Detailed people entries win when any exist. Otherwise each plain name becomes an entry
        // with only its name set.
        val people =
            if (row.peopleDetail.isNotEmpty()) {
                row.peopleDetail.map { p ->
                    TopicPersonDetail(
                        name = p.name,
                        involvement = p.involvement,
                        relation = p.relation,
                        lastAt = p.lastAt,
                    )
                }
            } else {
                row.people.map { TopicPersonDetail(name = it) }
            }
        // blockedBy and blocking use the payload's value when the payload decrypted and holds one,
        // else the row's. emailSkips is empty when no Context is given.
        return TopicDetail(
            id = row.id,
            title = title.ifBlank { "Untitled" },
            summary = summary,
            attention = row.attention,
            following = row.following,
            reviveOnActivity = row.reviveOnActivity,
            lastActivity = row.lastActivity,
            entityKeys = row.entityKeys,
            blockedBy = payload?.blockedBy ?: row.blockedBy,
            blocking = payload?.blocking ?: row.blocking,
            sourceLinkCount = row.sourceLinkCount,
            sourceLinks = row.sourceLinks.map { TopicSourceLink(it.url, it.placeLabel, it.place, it.preview) },
            threads =
                row.threads.map { t ->
                    TopicThreadDetail(
                        id = t.id,
                        title = t.title.ifBlank { "Untitled thread" },
                        summary = t.summary,
                        platform = t.platform,
                        lastActivity = t.lastActivity,
                        sourceLinks = t.sourceLinks.map { TopicSourceLink(it.url, it.placeLabel, it.place, it.preview) },
                    )
                },
            people = people,
            statements = statements,
            emailSkips =
                context?.let { EmailSenderSkipStore.detailSenders(it, spaceId, row) }.orEmpty(),
        )
    }
}
