/*
 * Launches MainActivity through ScreenDriver and taps Send code with the e-mail field left empty.
 * The validation message appears, no Code field shows, and the view model has no session.
 */
package ai.pellevio.threadpool

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    /**
     * Order 0 makes ScreenDriver the outer rule, so its after() tears the activity down once the
     * compose rule is done.
     */
    @get:Rule(order = 0) val screen = ScreenDriver(rule)

    @Test
    fun anEmptyEmailIsRefusedAndNoCodeIsAskedFor() {
        screen.launch()
        screen.tap("Send code")
        screen.waitFor("valid email required")
        assertFalse(screen.shows("Code"))
        assertNull(screen.viewModel.session.value)
    }
}
