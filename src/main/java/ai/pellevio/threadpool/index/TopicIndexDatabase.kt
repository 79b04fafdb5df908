/*
 * Stores topic records per space in one SQLite table keyed by space and topic, and reads them back
 * as TopicIndexEntry values. upsert turns the embedding into a byte blob and the entity keys into
 * JSON array text. Every read query selects the same seven columns in the same order, so
 * rowFromCursor can decode any of them by position. The two private blob helpers must stay mirror
 * images of each other.
 */
package ai.pellevio.threadpool.index

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray

class TopicIndexDatabase(context: Context) :
    SQLiteOpenHelper(context, "index.sqlite", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE topic_vectors (
              space_id TEXT NOT NULL,
              topic_id TEXT NOT NULL,
              title TEXT NOT NULL DEFAULT '',
              summary TEXT NOT NULL DEFAULT '',
              embedding BLOB NOT NULL,
              dim INTEGER NOT NULL,
              summary_hash TEXT,
              model_id TEXT NOT NULL DEFAULT '',
              entity_keys TEXT NOT NULL DEFAULT '[]',
              updated_at REAL NOT NULL,
              PRIMARY KEY (space_id, topic_id)
            );
            """.trimIndent(),
        )
        // The composite primary key already makes each (space_id, topic_id) pair unique; this
        // index serves the per-space reads and counts.
        db.execSQL("CREATE INDEX topic_vectors_space_idx ON topic_vectors(space_id);")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Keeps one row per space and topic: a repeat call with the same pair overwrites every stored
     * column instead of adding a row. dim comes from the embedding length, and updated_at is in
     * seconds with a fraction, so 2,500 ms is stored as 2.5.
     */
    fun upsert(spaceId: String, entry: TopicIndexEntry) {
        val blob = embeddingBlob(entry.embedding)
        val keysJson = JSONArray(entry.entityKeys).toString()
        writableDatabase.execSQL(
            """
            INSERT INTO topic_vectors
              (space_id, topic_id, title, summary, embedding, dim, summary_hash, model_id, entity_keys, updated_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(space_id, topic_id) DO UPDATE SET
              title = excluded.title,
              summary = excluded.summary,
              embedding = excluded.embedding,
              dim = excluded.dim,
              summary_hash = excluded.summary_hash,
              model_id = excluded.model_id,
              entity_keys = excluded.entity_keys,
              updated_at = excluded.updated_at
            """.trimIndent(),
            arrayOf(
                spaceId, entry.topicId, entry.title, entry.summary,
                blob, entry.embedding.size, entry.summaryHash, entry.modelId,
                keysJson, System.currentTimeMillis() / 1000.0,
            ),
        )
    }

    /**
     * Returns at most limit rows for the space, most recently upserted first. The limit is bound
     * as text because rawQuery takes only string arguments.
     */
    fun fetchAll(spaceId: String, limit: Int = 200): List<TopicIndexEntry> {
        readableDatabase.rawQuery(
            """
            SELECT topic_id, title, summary, embedding, summary_hash, model_id, entity_keys
            FROM topic_vectors WHERE space_id = ?
            ORDER BY updated_at DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(spaceId, limit.toString()),
        ).use { c ->
            val out = mutableListOf<TopicIndexEntry>()
            while (c.moveToNext()) out.add(rowFromCursor(c))
            return out
        }
    }

    /**
     * Has no cap and no ORDER BY, so rows come back in whatever order SQLite yields.
     */
    fun fetchAllUnbounded(spaceId: String): List<TopicIndexEntry> {
        readableDatabase.rawQuery(
            """
            SELECT topic_id, title, summary, embedding, summary_hash, model_id, entity_keys
            FROM topic_vectors WHERE space_id = ?
            """.trimIndent(),
            arrayOf(spaceId),
        ).use { c ->
            val out = mutableListOf<TopicIndexEntry>()
            while (c.moveToNext()) out.add(rowFromCursor(c))
            return out
        }
    }

    fun fetchOne(spaceId: String, topicId: String): TopicIndexEntry? {
        readableDatabase.rawQuery(
            """
            SELECT topic_id, title, summary, embedding, summary_hash, model_id, entity_keys
            FROM topic_vectors WHERE space_id = ? AND topic_id = ? LIMIT 1
            """.trimIndent(),
            arrayOf(spaceId, topicId),
        ).use { c ->
            if (!c.moveToFirst()) return null
            return rowFromCursor(c)
        }
    }

    /**
     * A null spaceId counts rows across all spaces, and a cursor with no row gives 0.
     */
    fun count(spaceId: String?): Int {
        val (sql, args) = if (spaceId != null) {
            "SELECT COUNT(*) FROM topic_vectors WHERE space_id = ?" to arrayOf(spaceId)
        } else {
            "SELECT COUNT(*) FROM topic_vectors" to emptyArray<String>()
        }
        readableDatabase.rawQuery(sql, args).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /**
     * These column indexes match the SELECT lists of the three fetch methods, so reordering those
     * columns breaks this mapping. Entity keys that are not valid JSON become an empty list, and
     * empty strings are dropped, so ["a",""] reads back as ["a"].
     */
    private fun rowFromCursor(c: Cursor): TopicIndexEntry {
        val blob = c.getBlob(3)
        val embedding = embeddingFromBlob(blob)
        val keysRaw = c.getString(6)
        val keys = runCatching {
            val arr = JSONArray(keysRaw)
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
        }.getOrDefault(emptyList())
        return TopicIndexEntry(
            topicId = c.getString(0),
            title = c.getString(1),
            summary = c.getString(2),
            embedding = embedding,
            summaryHash = c.getString(4),
            modelId = c.getString(5),
            entityKeys = keys,
        )
    }

    /**
     * Writes each double as 8 bytes in the device's native byte order, so three values make a
     * 24-byte blob.
     */
    private fun embeddingBlob(values: DoubleArray): ByteArray {
        val buf = ByteBuffer.allocate(values.size * 8).order(ByteOrder.nativeOrder())
        values.forEach { buf.putDouble(it) }
        return buf.array()
    }

    private fun embeddingFromBlob(blob: ByteArray): DoubleArray {
        if (blob.isEmpty()) return DoubleArray(0)
        val buf = ByteBuffer.wrap(blob).order(ByteOrder.nativeOrder())
        // The length is the blob size divided by 8, rounded down: a 20-byte blob yields 2 values
        // and its last 4 bytes are never read.
        val out = DoubleArray(blob.size / 8)
        for (i in out.indices) out[i] = buf.double
        return out
    }
}
