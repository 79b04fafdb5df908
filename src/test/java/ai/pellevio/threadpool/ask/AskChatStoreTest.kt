package ai.pellevio.threadpool.ask

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AskChatStoreTest {
    @Test
    fun conversationsSurviveSaveAndLoad() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val chat = AskConversation(spaceId = "s1", title = "Release", messages = listOf(AskChatMessage(role = "user", text = "When do we ship?")))
        AskChatStore.save(context, listOf(chat))
        assertEquals(listOf(chat), AskChatStore.load(context))
    }
}
