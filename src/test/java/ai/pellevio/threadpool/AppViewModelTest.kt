/*
 * Robolectric tests that drive AppViewModel end to end against the servers started by BackendStub,
 * VertexStub and SlackStub. They cover one-time-code sign-in, space creation and E2EE unlock
 * across two devices, Slack and GitHub integrations, topic follow, merge and split, Ask chats
 * across a restart, billing, and sign-out. model() builds each view model as the activity would
 * and records its store, so clear() can end it after the test. The view model's jobs resume on the
 * main looper, so tests wait through await(), which idles that looper between checks. Any uncaught
 * exception on the test thread is gathered and fails the test in clear().
 */
package ai.pellevio.threadpool

import ai.pellevio.threadpool.api.ThreadPoolAPI
import ai.pellevio.threadpool.auth.SessionStore
import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.crypto.ThreadPoolCrypto
import ai.pellevio.threadpool.e2ee.E2EEService
import ai.pellevio.threadpool.index.TopicIndexDatabase
import ai.pellevio.threadpool.ingest.IngestFixture
import ai.pellevio.threadpool.settings.AppSettings
import ai.pellevio.threadpool.settings.DeviceCapabilities
import ai.pellevio.threadpool.topics.StandInSpace
import android.app.Application
import android.content.ContextWrapper
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub
import stubs.backend.VendorTokens
import stubs.slack.SlackStub
import stubs.vertex.VertexStub

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Every view model's store, cleared after the test; askChatIsKeptAcrossARestartAndSplitsATopic
     * removes and clears the first one itself to stand for an app restart.
     */
    private val stores = mutableListOf<ViewModelStore>()
    /**
     * Filled by the uncaught-exception handler and checked to be empty after each test.
     */
    private val crashes = mutableListOf<Throwable>()

    @Before
    fun standIns() {
        // SlackAPIClient.slackGet reads threadpool.slack.url on every request, so Slack calls
        // reach SlackStub's server. The backend and Vertex properties are set the same way, before
        // any view model is created.
        System.setProperty("threadpool.backend.url", BackendStub.start())
        System.setProperty("threadpool.vertex.url", VertexStub.start())
        System.setProperty("threadpool.slack.url", SlackStub.start())
        // A job that dies unhandled on this thread is recorded instead of lost, so clear() can
        // fail the test on it.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        // The aar manifests are not merged here, so WorkManager's own startup initializer does not run.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** Clears the view models (their polls end with their scope); no job may have died uncaught. */
    @After
    fun clear() {
        // Clearing a store cancels that view model's scope. Idling the main looper then lets the
        // cancelled jobs run to their end before crashes are checked.
        stores.forEach { it.clear() }
        shadowOf(Looper.getMainLooper()).idle()
        // The handler is removed before the assert, so it does not outlive the test.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
    }

    /** A view model as the activity gets it: a cold start, with whatever session SessionStore holds. */
    private fun model(): AppViewModel = ViewModelStore().also { stores += it }.let {
        // AndroidViewModelFactory hands AppViewModel the Application. A fresh store means a fresh
        // instance, starting from whatever the app's stores hold now.
        ViewModelProvider(it, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]
    }

    /** Runs the main looper, where the view model's jobs resume, until [done] holds. */
    private fun AppViewModel.await(what: String, done: () -> Boolean) {
        // 30-second deadline; a timeout fails with the name of what was awaited and the view
        // model's current status.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // Idling first runs the work the view model has posted, so done() sees its latest
            // state.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; status: ${status.value}" }
            // The short sleep lets background work, such as HTTP calls to the servers, make
            // progress between checks.
            Thread.sleep(10)
        }
    }

    @Test
    fun signsInWithACodeAndKeepsTheSpaceItCreates() {
        val vm = model()
        val email = "vm-ana@example.com"
        // sendOtp and verifyOtp suspend, so they run in the view model's own scope. The code is
        // read from BackendStub only once it has been sent.
        vm.viewModelScope.launch { vm.sendOtp(email) }
        vm.await("the code") { BackendStub.lastCode(email) != null }
        vm.viewModelScope.launch { vm.verifyOtp(email, BackendStub.lastCode(email)!!) }
        // Waiting for billing as well as the session lets the sign-in's follow-up loads finish
        // before the session is checked in SessionStore.
        vm.await("sign-in") { vm.session.value != null && vm.billingLoaded.value }
        assertEquals(email, SessionStore.load(app)?.email)

        vm.updateNewSpaceName("Platform")
        vm.createSpace()
        // The first space on a first device yields a recovery secret, which is what this waits
        // for.
        vm.await("the recovery code of the first device") { vm.newRecoverySecret.value != null }
        val id = vm.spaces.value.single().id
        assertEquals(id, vm.activeSpaceId.value)
        // The new space becomes the active one, and its key is stored on this device.
        assertEquals("E2EE ready", vm.status.value)
        assertNotNull(SpaceKeyStore.sdk(app, id))

        // A rename shows up in spaces once the view model reloads them.
        vm.renameSpace(id, "Core")
        vm.await("the rename") { vm.spaces.value.single().name == "Core" }
    }

    @Test
    fun coldStartWithAStoredSessionSeesWhatIsConnected() {
        // The Slack integration is connected for this user, and SlackStub gets channel C300,
        // before any view model exists. With the saved session, the view model then starts signed
        // in.
        val f = IngestFixture("vm-cold@example.com")
        f.connect("slack", mapOf("slack_user_id" to "U300", "team" to "Acme"))
        SlackStub.addChannel("C300", "launches")
        SessionStore.save(app, f.session)

        val vm = model()
        vm.await("integrations") { vm.integrations.value.any { it.id == "slack" && it.connected } }
        // The picker lists C300 only once the channel list has been loaded.
        vm.loadSlackChannels(reportError = true)
        vm.await("the Slack picker") { vm.slackAvailableChannels.value.any { it.id == "C300" } }

        // In debug mode a sync leaves its log for Settings → Debug.
        SlackStub.post("C300", "U300", "The launch review moves to Thursday")
        // Debug mode is turned on before the sync, so the sync leaves a debug log to check.
        vm.updateDebugMode(true)
        vm.toggleSlackChannel("C300", true)
        vm.saveSlackChannels()
        // The sync is started only after the saved pick shows up in integrations.
        vm.await("the saved pick") { vm.integrations.value.any { row -> row.slackChannels.any { it.id == "C300" } } }
        vm.syncSlack()
        vm.await("the Slack sync") { !vm.slackSyncing.value && vm.debugLog.value != null }
        // The last debug page repeats the sync's final message, and one page mentions the channel
        // name with "(1/1)".
        assertEquals(vm.slackSyncMessage.value, vm.debugLog.value!!.pages.last().message)
        assertTrue(vm.debugLog.value!!.pages.any { "launches (1/1)" in it.message })

        // GitHub connects as Slack does at the start: its consent page, then the link the backend redirects to.
        vm.connectIntegration("github")
        // The consent page is opened as an activity; its data string is the link that
        // VendorTokens.approve turns into the callback URI.
        vm.await("the consent page") { shadowOf(app).peekNextStartedActivity() != null }
        val consent = shadowOf(app).nextStartedActivity.dataString!!
        vm.handleOAuthCallback(Uri.parse(VendorTokens.approve(consent, mapOf("github_login" to "ana"))))
        vm.await("GitHub connected") { vm.integrations.value.any { it.id == "github" && it.connected } }
    }

    @Test
    fun secondDeviceWaitsThenUnlocksWithTheRecoveryCode() {
        // A second context whose files directory is its own temp folder, so whatever it writes
        // under getFilesDir is kept apart from app's. The keys of the two devices can then be
        // compared.
        val firstDevice = object : ContextWrapper(app) {
            val dir: File = Files.createTempDirectory("first-device").toFile()
            override fun getFilesDir(): File = dir
        }
        val auth = SupabaseAuthClient()
        val email = "vm-two@example.com"
        // The first device signs in, creates a space and bootstraps E2EE without a view model,
        // which yields the recovery secret. Only then is the session saved for app, the second
        // device.
        val session = runBlocking { auth.sendOtp(email); auth.verifyOtp(email, BackendStub.lastCode(email)!!) }
        val spaceId = runBlocking { ThreadPoolAPI.spaceAction(auth, session, "create", name = "Team").createdId!! }
        val secret = runBlocking { E2EEService.bootstrap(firstDevice, auth, session, listOf(spaceId)) }.newRecoverySecret!!
        SessionStore.save(app, session)

        val vm = model()
        // Once the space exists on the server with keys held only by the first device, the second
        // device waits for a sibling.
        vm.await("waiting for a sibling") { vm.waitingForSibling.value }
        val waiting = vm.status.value
        vm.updateRecoveryInput("NOT-THE-CODE")
        vm.unlockWithRecoveryCode()
        // A wrong code changes the status but leaves the device waiting and without the space key.
        vm.await("the refusal") { vm.status.value != waiting }
        assertNotNull(vm.status.value)
        assertTrue(vm.waitingForSibling.value)
        assertNull(SpaceKeyStore.sdk(app, spaceId))

        vm.updateRecoveryInput(secret)
        vm.unlockWithRecoveryCode()
        // The right code registers this device, so two devices are listed.
        vm.await("the unlock") { vm.e2eeDevices.value.size == 2 }
        assertFalse(vm.waitingForSibling.value)
        assertNotNull(SpaceKeyStore.sdk(app, spaceId))

        // A space made later, with both devices registered: the first device keys it, hands the key to this
        // device although it provisioned it before, and adds it to the recovery backup.
        val later = runBlocking { ThreadPoolAPI.spaceAction(auth, session, "create", name = "Later").createdId!! }
        // The first device provisions its siblings, then bootstraps with both spaces. This
        // device's poll then stops waiting and holds the same key for the later space as the first
        // device.
        runBlocking { E2EEService.provisionSiblingsNow(firstDevice, auth, session) }
        assertFalse(runBlocking { E2EEService.bootstrap(firstDevice, auth, session, listOf(spaceId, later)) }.waitingForSibling)
        assertFalse(runBlocking { E2EEService.pollSiblingUnlock(app, auth, session, listOf(spaceId, later)) }!!.waitingForSibling)
        assertArrayEquals(SpaceKeyStore.sdk(firstDevice, later), SpaceKeyStore.sdk(app, later))
        val backup = runBlocking { ThreadPoolAPI.fetchUserKeyBackup(auth, session) }!!
        // The recovery backup, unwrapped with the secret, now includes the later space.
        assertTrue(later in ThreadPoolCrypto.unwrapSdksFromRecovery(backup.first, secret, backup.second))

        // Revokes the device whose fingerprint differs from this one, which leaves one device.
        val other = vm.e2eeDevices.value.single { it.fingerprint != vm.localDeviceFingerprint() }
        vm.revokeE2EEDevice(other.id)
        vm.await("the revoke") { vm.e2eeDevices.value.size == 1 }
    }

    @Test
    fun followsRevivesAndMergesTopics() {
        val space = StandInSpace("vm-topics@example.com")
        // Two topics on a close subject, so each is the other's merge candidate.
        val keep = space.commit("Billing retries", "Cap the retries at five", listOf("Ana" to "author"))
        val drop = space.commit("Retry limit", "Retries stop after five attempts", listOf("Bo" to "author"))
        SessionStore.save(app, space.session)
        // With background ingest off no index cycle runs: the start itself loads the feed and the catalog.
        DeviceCapabilities.save(app, DeviceCapabilities(meetingEnabled = false, backgroundIngestEnabled = false))
        val vm = model()
        // Both lists have to be loaded before a topic can be opened or merged.
        vm.await("the feed and the catalog") { vm.feedTopics.value.size == 2 && vm.catalogTopics.value.size == 2 }

        vm.openTopic(keep)
        vm.await("the topic") { vm.selectedTopic.value?.id == keep }
        vm.updateReviveOnActivity(false)
        vm.await("revive off") { vm.selectedTopic.value?.reviveOnActivity == false }
        // The topic is still followed here: turning off revive-on-activity does not change
        // following.
        assertTrue(vm.selectedTopic.value!!.following)
        vm.topicFollow(false)
        vm.await("unfollowed") { vm.selectedTopic.value?.following == false }

        vm.setCatalogFilter("all")
        vm.openTopicForMerge(keep)
        // The candidates for merging keep are every other topic in the catalog, here only drop.
        vm.await("merge candidates") { vm.mergeOthers.value.map { it.id } == listOf(drop) }
        vm.setMergeTargetId(drop)
        vm.performMerge()
        // After the merge, only keep remains and keeps its title; the dialog is closed and no
        // message is left.
        vm.await("the merge") { vm.catalogTopics.value.map { it.id } == listOf(keep) }
        assertEquals("Billing retries", vm.catalogTopics.value.single().title)
        assertFalse(vm.mergeOpen.value)
        assertNull(vm.mergeMessage.value)
    }

    @Test
    fun theOverviewOfEverySpaceStaysSoOnARefreshAndIngestSwitchedOnSignedOutIsReported() {
        val space = StandInSpace("vm-overview@example.com")
        space.commit("Release date", "We ship version 2 on Friday", listOf("Ana" to "author"))
        // A second space, Ops, with its own topic, so the overview spans two spaces.
        val ops = runBlocking { ThreadPoolAPI.spaceAction(space.auth, space.session, "create", name = "Ops").createdId!! }
        space.commit("Pager rota", "Bo takes the pager next week", listOf("Bo" to "author"), space = ops)
        SessionStore.save(app, space.session)
        DeviceCapabilities.save(app, DeviceCapabilities(meetingEnabled = false, backgroundIngestEnabled = false))
        val vm = model()
        vm.await("the first feed") { vm.spaces.value.size == 2 && vm.feedTopics.value.isNotEmpty() }
        // A null active space selects the overview, which shows the topics of every space.
        vm.setActiveSpace(null)
        vm.await("the overview") { vm.feedTopics.value.size == 2 }
        space.commit("Pager handover", "The pager hands over on Monday", listOf("Cy" to "author"), space = ops)
        // A topic committed to Ops after the overview loaded appears after refreshIndexStats,
        // without a change of space.
        vm.refreshIndexStats()
        vm.await("the refreshed overview") { vm.feedTopics.value.size == 3 }

        // Signed out, switching background ingest on runs no sync and says why.
        vm.signOut()
        // Turning background ingest on after sign-out reports "Not signed in" instead of syncing.
        vm.updateDeviceCaps(DeviceCapabilities(meetingEnabled = false, backgroundIngestEnabled = true))
        vm.await("the refused sync") { vm.status.value == "Not signed in" }
    }

    @Test
    fun askChatIsKeptAcrossARestartAndSplitsATopic() {
        val space = StandInSpace("vm-ask@example.com")
        space.commit("Release date", "We ship version 2 on Friday", listOf("Ana" to "author"))
        // One topic with two member threads: the ledger move, and invoice totals that landed in it.
        val billing = space.commit("Billing migration", "Billing moves to the new ledger", listOf("Bo" to "author"))
        val invoices = space.commit("Invoice totals", "Invoice totals round the tax twice", listOf("Cy" to "author"))
        // Merges the invoice topic into billing, so the billing topic holds two threads and the
        // local index two topics.
        runBlocking { ThreadPoolAPI.topicMerge(space.auth, space.session, billing, invoices) }
        SessionStore.save(app, space.session)
        val vm = model()
        // Ask reads the local index, so the question is asked only once both topics are stored
        // there.
        vm.await("the local index Ask reads") { TopicIndexDatabase(app).count(space.spaceId) == 2 }
        vm.submitAsk("When do we ship version 2?")
        // Two messages means the question and its answer; askLoading also has to be off.
        vm.await("the answer") { vm.askSelectedConversation()?.messages?.size == 2 && !vm.askLoading.value }
        assertNull(vm.askError.value)
        val chat = vm.askSelectedConversation()!!
        assertTrue(chat.messages.last().text.isNotBlank())

        // Clearing the first store and building a new model stands for an app restart. The chat
        // has to come back as the selected one, with the same messages.
        stores.removeAt(0).clear()
        val again = model()
        again.await("the space") { again.activeSpaceId.value != null }
        assertEquals(chat.id, again.askSelectedId.value)
        assertEquals(chat.messages, again.askSelectedConversation()?.messages)

        // Asked in a new chat to split, the model proposes it; once confirmed the invoice thread is a topic of its own.
        again.newAskChat()
        // Asked in a new chat, the answer carries one action of type split whose topicId is the
        // billing topic.
        again.submitAsk("Split the invoice thread out of Billing migration")
        again.await("the split proposal") { again.askSelectedConversation()?.messages?.size == 2 && !again.askLoading.value }
        val answer = again.askSelectedConversation()!!.messages.last()
        val split = answer.actions.single { it.type == "split" }
        assertEquals(billing, split.topicId)
        again.confirmAskAction(answer.id, split.id)
        // The action's status turns to done once the split has run.
        again.await("the split") { again.askSelectedConversation()!!.messages.last().actions.single { it.id == split.id }.status == "done" }
        again.setCatalogFilter("all")
        // The split-off thread appears in the catalog as its own topic, and billing keeps only its
        // own thread.
        again.await("the new topic") { "Invoice totals" in again.catalogTopics.value.map { it.title } }
        again.openTopic(billing)
        again.await("the source topic") { again.selectedTopic.value?.id == billing }
        assertEquals(listOf("Billing migration"), again.selectedTopic.value!!.threads.map { it.title })
    }

    @Test
    fun billingAiSettingsAndSignOutWithARevokedToken() {
        val auth = SupabaseAuthClient()
        val email = "vm-bill@example.com"
        val session = runBlocking {
            auth.sendOtp(email)
            auth.verifyOtp(email, BackendStub.lastCode(email)!!).also { ThreadPoolAPI.spaceAction(auth, it, "create", name = "Bills") }
        }
        SessionStore.save(app, session)
        val vm = model()
        // A new user with one space is on the Free plan and is offered an upgrade.
        vm.await("billing") { vm.billingLoaded.value }
        assertTrue(vm.billing.value.showUpgrade)
        assertEquals("Free", vm.billing.value.planSummary)
        vm.billingCheckout()
        vm.await("the checkout page") { shadowOf(app).peekNextStartedActivity() != null }
        // The checkout page opened is under BackendStub's /billing/checkout/ path.
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith(BackendStub.start() + "/billing/checkout/"))

        vm.testAiConnection()
        vm.await("the AI test") { vm.aiStatusMessage.value?.startsWith("OK — ") == true }
        // Asking for 5 seconds leaves 30 stored in AppSettings.
        vm.updatePollIntervalSeconds(5)
        assertEquals(30, AppSettings.load(app).pollIntervalSeconds)

        // The token is revoked on the server first, so the view model's own logout call runs
        // against a dead token.
        runBlocking { SupabaseAuthClient().signOut(session.accessToken) }
        // A feed refresh is still in flight when the user signs out.
        vm.refreshIndexStats()
        // Sign-out is called while the refresh started above is still running.
        vm.signOut()
        // Sign-out stops every loop; the logout call and the refresh are the jobs left, and they must end without a crash.
        vm.await("the logout call") { vm.viewModelScope.coroutineContext[Job]!!.children.none { it.isActive } }
        // Even with the logout call refused, the status reads Signed out and no session is stored.
        assertEquals("Signed out", vm.status.value)
        assertNull(SessionStore.load(app))

        // Another user signs in on the same app: none of the first user's space goes with them.
        val next = "vm-bill-next@example.com"
        vm.viewModelScope.launch { vm.sendOtp(next) }
        vm.await("the code") { BackendStub.lastCode(next) != null }
        vm.viewModelScope.launch { vm.verifyOtp(next, BackendStub.lastCode(next)!!) }
        vm.await("the second sign-in") { vm.session.value?.email == next && vm.billingLoaded.value }
        // The second user signs in through the same view model and sees none of the first user's
        // spaces.
        assertEquals(emptyList<Any>(), vm.spaces.value)
        vm.updateNewSpaceName("Own")
        vm.createSpace()
        // The second user's first space makes them a first device too, and the space becomes
        // active.
        vm.await("their space") { vm.status.value == "E2EE ready" }
        assertEquals(listOf("Own"), vm.spaces.value.map { it.name })
        assertEquals(vm.spaces.value.single().id, vm.activeSpaceId.value)
    }
}
