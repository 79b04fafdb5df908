/*
 * Connects the activity's lifetime to AppViewModel. onCreate gives the view model permission
 * callbacks that launch this activity's launchers, and it publishes the view model to the push
 * service. Deep links arrive through both the launch intent and onNewIntent. onDestroy undoes the
 * callbacks and the push registration.
 */
package ai.pellevio.threadpool

import ai.pellevio.threadpool.push.ThreadPoolMessagingService
import ai.pellevio.threadpool.ui.MainScreen
import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.lifecycle.ViewModelProvider

// Hosts the main screen: holds the one AppViewModel, answers its permission hooks, hands it the
// deep links (OAuth redirect, billing return) and registers it for push.
class MainActivity : ComponentActivity() {

    // Built for this activity's Application (the shared default factory keeps the first one it was given).
    private val viewModel: AppViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    /**
     * Registered as a field initializer, before the activity starts, as the Activity Result API
     * requires; each grant or denial goes straight to the view model.
     */
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        viewModel.onMicPermissionResult(granted)
    }

    private val calendarPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        viewModel.onCalendarPermissionResult(granted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.requestMicPermission = { micPermission.launch(Manifest.permission.RECORD_AUDIO) }
        viewModel.requestCalendarPermission = { calendarPermission.launch(Manifest.permission.READ_CALENDAR) }
        ThreadPoolMessagingService.appViewModel = viewModel
        setContent {
            MaterialTheme {
                Surface { MainScreen(viewModel) }
            }
        }
        // Only on a fresh start: after a recreation the same launch intent is still attached and
        // would otherwise be handled a second time.
        if (savedInstanceState == null) handleDeepLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest link for anything that reads it later.
        setIntent(intent)
        handleDeepLink(intent)
    }

    override fun onDestroy() {
        // These callbacks capture this activity's launchers, so they are dropped to keep the view
        // model from launching through a destroyed activity.
        viewModel.requestMicPermission = null
        viewModel.requestCalendarPermission = null
        // Cleared only while the service still holds this activity's view model, so a different
        // one set there is left in place.
        if (ThreadPoolMessagingService.appViewModel === viewModel) ThreadPoolMessagingService.appViewModel = null
        super.onDestroy()
    }

    private fun handleDeepLink(intent: Intent?) {
        // Only ACTION_VIEW intents that carry a data URI count as links; the host picks the
        // handler, and any other host is ignored.
        val uri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return
        when (uri.host) {
            "oauth" -> viewModel.handleOAuthCallback(uri)
            "billing" -> viewModel.handleBillingReturn(uri)
        }
    }
}
