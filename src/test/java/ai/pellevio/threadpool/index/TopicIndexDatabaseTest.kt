/*
 * Checks which explicit indexes TopicIndexDatabase creates on its vector table when first opened.
 */
package ai.pellevio.threadpool.index

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopicIndexDatabaseTest {
    @Test
    fun createsTheSpaceIndexBesideTheTable() {
        val db = TopicIndexDatabase(ApplicationProvider.getApplicationContext<Context>())
        // Automatic indexes from UNIQUE or PRIMARY KEY constraints have null sql in sqlite_master,
        // so only explicitly created indexes are listed.
        val names = db.readableDatabase.rawQuery("SELECT name FROM sqlite_master WHERE tbl_name = 'topic_vectors' AND type = 'index' AND sql IS NOT NULL", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertEquals(listOf("topic_vectors_space_idx"), names)
    }
}
