/*
 * Keeps per-space skip records for email senders in one JSON file under the app's files directory.
 * Each public call loads the whole file and reads a map keyed by space, then by normalized email;
 * changes are written back in full, and nothing is cached between calls. recordClassify counts
 * strikes, limited by an in-memory set that only beginSync clears, so beginSync must run at the
 * start of each sync before senders can earn further strikes. removeSkip and putBack are manual
 * overrides, and detailSenders matches a topic's participants against listed records.
 */
package ai.pellevio.threadpool.google

import ai.pellevio.threadpool.api.TopicRow

import android.content.Context

import java.io.File
import java.time.Instant

import org.json.JSONObject

/**
 * Reaching this many strikes marks a sender skipped; putBack also raises strikes to at least this
 * value.
 */
const val EMAIL_STRIKE_LIMIT = 3

/**
 * Per-space email sender skip list built from strikes.
 *
 * An untracked classification counts as a strike (at most one per sender and space per sync).
 * On the third strike the sender is marked skipped. Exempt or already skipped senders, and
 * tracked classifications, never add strikes.
 */
object EmailSenderSkipStore {
    private const val FILE_NAME = "email-sender-skips.json"

    /**
     * Outer keys are space keys from spaceKey, and inner keys are normalized emails; the maps are
     * mutable so a loaded file can be edited in place and then saved.
     */
    private data class SkipFile(val bySpace: MutableMap<String, MutableMap<String, EmailSenderSkipRecord>>)

    /** "space|email" keys that already got a strike during the current sync. */
    private var struckThisSync: MutableSet<String> = mutableSetOf()

    /**
     * Opens a new strike window: afterwards each sender and space pair can earn one more strike.
     */
    fun beginSync() {
        struckThisSync = mutableSetOf()
    }

    /**
     * Read-only; returns null when the email does not normalize or there is no record in that
     * space.
     */
    fun record(context: Context, spaceId: String?, email: String): EmailSenderSkipRecord? {
        val key = EmailTrack.normalizeEmail(email) ?: return null
        return load(context).bySpace[spaceKey(spaceId)]?.get(key)
    }

    /**
     * Keeps only records with some state, ordered skipped first, then by more strikes, then by
     * email ascending.
     */
    fun listed(context: Context, spaceId: String?): List<EmailSenderSkipRecord> =
        (load(context).bySpace[spaceKey(spaceId)]?.values ?: emptyList())
            .filter { it.skipped || it.exempt || it.strikes > 0 }
            .sortedWith(
                compareByDescending<EmailSenderSkipRecord> { it.skipped }
                    .thenByDescending { it.strikes }
                    .thenBy { it.email },
            )

    /**
     * Keeps listed's order, but reports skipped as the active skip, so exempt senders never show
     * as skipped.
     */
    fun settingsListed(context: Context, spaceId: String?): List<EmailSkipSender> =
        listed(context, spaceId).map {
            EmailSkipSender(
                email = it.email,
                name = it.name,
                strikes = it.strikes,
                skipped = it.isActiveSkip,
                exempt = it.exempt,
            )
        }

    fun recordClassify(
        context: Context,
        spaceId: String?,
        email: String?,
        name: String?,
        subject: String,
        track: Boolean,
        reason: String,
    ): EmailSenderSkipRecord? {
        // An email that does not normalize returns null before anything is loaded or saved.
        val key = EmailTrack.normalizeEmail(email) ?: return null
        val file = load(context)
        val space = spaceKey(spaceId)
        // The space map is created on first use, so a new space is persisted by the save below.
        val senders = file.bySpace.getOrPut(space) { mutableMapOf() }
        var rec = senders[key] ?: EmailSenderSkipRecord(email = key, name = name)
        // A name arrives only if none is stored yet; an existing name is never replaced.
        if (name != null && rec.name == null) rec = rec.copy(name = name)
        val nowIso = Instant.now().toString()

        // Tracked results, exempt senders and already skipped senders only refresh the reason,
        // subject and time; strikes stay unchanged.
        if (track || rec.exempt || rec.skipped) {
            rec = rec.copy(lastReason = reason, lastSubject = subject, updatedAt = nowIso)
            senders[key] = rec
            save(context, file)
            return rec
        }

        // Space and email together form the key, so one sender can earn one strike per space in
        // the same sync.
        val strikeKey = "$space|$key"
        // Untracked results in three separate syncs give strikes 1, 2 and 3, and skipped is set at
        // 3; three results within one sync give only 1.
        if (strikeKey !in struckThisSync) {
            struckThisSync.add(strikeKey)
            rec = rec.copy(strikes = rec.strikes + 1)
            if (rec.strikes >= EMAIL_STRIKE_LIMIT) {
                rec = rec.copy(skipped = true)
            }
        }
        // The reason, subject and time are refreshed even when this sync already counted a strike.
        rec = rec.copy(lastReason = reason, lastSubject = subject, updatedAt = nowIso)
        senders[key] = rec
        save(context, file)
        return rec
    }

    /** Remove skip and stop counting strikes for this sender in this space. */
    fun removeSkip(context: Context, spaceId: String?, email: String) {
        // Strikes are kept, but exempt stops recordClassify from counting; a record is created for
        // senders not seen before.
        val key = EmailTrack.normalizeEmail(email) ?: return
        val file = load(context)
        val space = spaceKey(spaceId)
        val senders = file.bySpace.getOrPut(space) { mutableMapOf() }
        val rec = (senders[key] ?: EmailSenderSkipRecord(email = key)).copy(
            skipped = false,
            exempt = true,
            lastReason = "removed from skip list",
            updatedAt = Instant.now().toString(),
        )
        senders[key] = rec
        save(context, file)
    }

    /** Put sender back into skip list with at least the strike limit. */
    fun putBack(
        context: Context,
        spaceId: String?,
        email: String,
        name: String? = null,
        reason: String = "put back on skip list",
    ) {
        // Strikes are raised to the limit, for example 1 becomes 3, while 5 stays 5; a stored name
        // wins over the argument, and exempt is cleared.
        val key = EmailTrack.normalizeEmail(email) ?: return
        val file = load(context)
        val space = spaceKey(spaceId)
        val senders = file.bySpace.getOrPut(space) { mutableMapOf() }
        var rec = senders[key] ?: EmailSenderSkipRecord(email = key, name = name)
        val maxStrikes = maxOf(rec.strikes, EMAIL_STRIKE_LIMIT)
        rec = rec.copy(
            name = rec.name ?: name,
            strikes = maxStrikes,
            skipped = true,
            exempt = false,
            lastReason = reason,
            updatedAt = Instant.now().toString(),
        )
        senders[key] = rec
        save(context, file)
    }

    /** Senders found in a topic, by email or by a name matching a listed sender. */
    fun detailSenders(context: Context, spaceId: String?, row: TopicRow): List<EmailSkipSender> {
        // Builds nested maps from the row, then walks them for email and name values.
        val ctx = topicContext(row)
        val emails = linkedSetOf<String>()
        val contextNames = linkedSetOf<String>()
        val contextNameByEmail = mutableMapOf<String, String?>()
        collect(ctx, emails, contextNames, contextNameByEmail)
        val listed = listed(context, spaceId).associateBy { it.email }
        // A listed sender whose lowercased stored name appears among the topic's names is added
        // even when its email was not found.
        for (rec in listed.values) {
            if (rec.email in emails) continue
            val recName = rec.name?.lowercase()
            if (recName != null && recName in contextNames) {
                emails.add(rec.email)
                contextNameByEmail.getOrPut(rec.email) { rec.name }
            }
        }
        // Results are sorted by email; senders with no record come back with 0 strikes and both
        // flags false.
        return emails.sorted().map { email ->
            val rec = listed[email]
            EmailSkipSender(
                email = email,
                name = contextNameByEmail[email] ?: rec?.name,
                strikes = rec?.strikes ?: 0,
                skipped = rec?.isActiveSkip == true,
                exempt = rec?.exempt == true,
            )
        }
    }

    /**
     * The parent directories are created on every access, so both load and save can assume they
     * exist.
     */
    private fun skipFile(context: Context): File =
        File(context.filesDir, "SampleVendor/ThreadPool/$FILE_NAME").also { file ->
            file.parentFile?.mkdirs()
        }

    /**
     * A missing file, or any read or parse failure, gives an empty store; a later save then writes
     * only what that call holds.
     */
    private fun load(context: Context): SkipFile {
        val file = skipFile(context)
        if (!file.exists()) return SkipFile(mutableMapOf())
        return runCatching {
            val root = JSONObject(file.readText())
            val bySpace = mutableMapOf<String, MutableMap<String, EmailSenderSkipRecord>>()
            val spaces = root.optJSONObject("bySpace") ?: return SkipFile(bySpace)
            val spaceKeys = spaces.keys()
            while (spaceKeys.hasNext()) {
                val spaceKey = spaceKeys.next()
                val senders = spaces.optJSONObject(spaceKey) ?: continue
                val map = mutableMapOf<String, EmailSenderSkipRecord>()
                val senderKeys = senders.keys()
                while (senderKeys.hasNext()) {
                    val senderKey = senderKeys.next()
                    val obj = senders.optJSONObject(senderKey) ?: continue
                    // Missing fields fall back to defaults: email falls back to the key, blank
                    // text becomes null, and a missing updatedAt becomes the current time.
                    map[senderKey] = EmailSenderSkipRecord(
                        email = obj.optString("email", senderKey),
                        name = obj.optString("name").takeIf { it.isNotBlank() },
                        strikes = obj.optInt("strikes", 0),
                        skipped = obj.optBoolean("skipped", false),
                        exempt = obj.optBoolean("exempt", false),
                        lastReason = obj.optString("lastReason").takeIf { it.isNotBlank() },
                        lastSubject = obj.optString("lastSubject").takeIf { it.isNotBlank() },
                        updatedAt = obj.optString("updatedAt", Instant.now().toString()),
                    )
                }
                bySpace[spaceKey] = map
            }
            SkipFile(bySpace)
        }.getOrElse { SkipFile(mutableMapOf()) }
    }

    /**
     * Rewrites the whole file with an indent of 2; null optional fields are left out, and load
     * reads them back as null.
     */
    private fun save(context: Context, file: SkipFile) {
        val root = JSONObject()
        val bySpace = JSONObject()
        file.bySpace.forEach { (space, senders) ->
            val spaceObj = JSONObject()
            senders.forEach { (email, rec) ->
                spaceObj.put(
                    email,
                    JSONObject()
                        .put("email", rec.email)
                        .apply {
                            put("strikes", rec.strikes)
                            put("skipped", rec.skipped)
                            put("exempt", rec.exempt)
                            put("updatedAt", rec.updatedAt)
                            rec.name?.let { put("name", it) }
                            rec.lastReason?.let { put("lastReason", it) }
                            rec.lastSubject?.let { put("lastSubject", it) }
                        },
                )
            }
            bySpace.put(space, spaceObj)
        }
        root.put("bySpace", bySpace)
        skipFile(context).writeText(root.toString(2))
    }

    /**
     * A null or blank space id becomes "_", so all unscoped records share one bucket; other ids
     * are trimmed.
     */
    private fun spaceKey(spaceId: String?): String = spaceId?.trim().orEmpty().ifEmpty { "_" }

    /**
     * Turns the row's people, threads and source links into the map and list shapes that collect
     * walks.
     */
    private fun topicContext(row: TopicRow): Map<String, Any?> = mapOf(
        "people" to row.people.map { mapOf("name" to it) },
        "peopleDetail" to row.peopleDetail.map { mapOf("name" to it.name, "display_name" to it.name) },
        "threads" to row.threads.map {
            mapOf("title" to it.title, "platform" to it.platform, "summary" to it.summary)
        },
        "sourceLinks" to row.sourceLinks.map {
            mapOf("place" to it.place, "placeLabel" to it.placeLabel, "preview" to it.preview)
        },
    )

    private fun collect(
        value: Any?,
        emails: MutableSet<String>,
        names: MutableSet<String>,
        nameByEmail: MutableMap<String, String?>,
    ) {
        // Recurses through maps and iterables; any other value is ignored.
        when (value) {
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val map = value as Map<String, Any?>
                // from_email takes precedence over email as the map's own sender.
                val fromEmail = EmailTrack.normalizeEmail(map["from_email"]?.toString())
                    ?: EmailTrack.normalizeEmail(map["email"]?.toString())
                // The first present key among the name keys is used as the display name, and only
                // when a sender email was found; the first name seen for an email wins.
                val name = listOf("name", "display_name", "displayName")
                    .firstNotNullOfOrNull { key -> map[key]?.toString()?.trim() }
                if (fromEmail != null) {
                    emails.add(fromEmail)
                    if (!name.isNullOrBlank()) nameByEmail.getOrPut(fromEmail) { name }
                }
                // Keys are checked at every level, so email and name values in nested maps are
                // gathered too; names are lowercased to match detailSenders' comparison.
                map.forEach { (key, nested) ->
                    if (key == "from_email" || key == "email") {
                        nested?.let { EmailTrack.normalizeEmail(it.toString())?.let { e -> emails.add(e) } }
                    }
                    if (key == "name" || key == "display_name" || key == "displayName") {
                        val n = nested?.toString()?.trim()?.lowercase()
                        if (!n.isNullOrEmpty()) names.add(n)
                    }
                    collect(nested, emails, names, nameByEmail)
                }
            }
            is Iterable<*> -> value.forEach { collect(it, emails, names, nameByEmail) }
            else -> Unit
        }
    }
}
