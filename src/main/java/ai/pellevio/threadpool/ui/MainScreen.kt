/*
 * Draws the whole app UI in Compose. MainScreen chooses among sign-in, waiting for a sibling
 * device, and the signed-in view. SignedIn shows the space chips and tab row and routes to one
 * screen per tab, with open topic or person detail taking priority. Each screen reads AppViewModel
 * state flows through collectAsState, so the UI recomposes when the view model changes them. Taps
 * are sent back as view-model calls, and local state is mostly limited to text drafts and the
 * selected tab. The small helpers at the end give headings, buttons, fields, switches and
 * checkboxes a uniform look.
 */
package ai.pellevio.threadpool.ui

import ai.pellevio.threadpool.AppViewModel
import ai.pellevio.threadpool.ai.AiProviderKind
import ai.pellevio.threadpool.ask.AskChatAction
import ai.pellevio.threadpool.ask.AskChatMessage
import ai.pellevio.threadpool.feed.FeedTopic
import ai.pellevio.threadpool.integrations.IntegrationRow
import ai.pellevio.threadpool.meeting.MeetingSpeakerMap
import ai.pellevio.threadpool.people.PersonDetail
import ai.pellevio.threadpool.people.PersonTopicItem
import ai.pellevio.threadpool.topics.TopicDetail
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import stubs.googlesignin.GoogleSignIn

/** The main screen: sign-in, then the space switcher and one tab per area of the app. */
@Composable
fun MainScreen(vm: AppViewModel) {
    val session by vm.session.collectAsState()
    val status by vm.status.collectAsState()
    val waiting by vm.waitingForSibling.collectAsState()
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Text("ThreadPool", style = MaterialTheme.typography.titleLarge)
        status?.let { Text(it) }
        when {
            session == null -> SignIn(vm)
            waiting -> WaitingForDevice(vm)
            else -> SignedIn(vm)
        }
    }
}

/**
 * The ordinal doubles as the tab row's selectedTabIndex, so the order of these entries is the
 * order of the tabs on screen.
 */
private enum class MainTab(val title: String) {
    FEED("Feed"), TOPICS("Topics"), PEOPLE("People"), ASK("Ask"), MEETING("Meeting"),
    INTEGRATIONS("Integrations"), SETTINGS("Settings"),
}

// ── Sign-in ────────────────────────────────────────────────────────────────

@Composable
private fun SignIn(vm: AppViewModel) {
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var codeSent by rememberSaveable { mutableStateOf(false) }
    // Unlike the saveable fields above, the error uses plain remember and is lost on a
    // configuration change.
    var error by remember { mutableStateOf<String?>(null) }
    // The sign-in calls go on into bootstrap, so they run in the view model's scope, not the screen's.
    fun run(block: suspend () -> Unit) {
        // Clears the previous error before each attempt, so a stale message does not linger while
        // the new call runs.
        error = null
        vm.viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                // Falls back to toString for exceptions without a message, so an empty error is
                // never shown.
                error = e.message ?: e.toString()
            }
        }
    }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Field("E-mail", email) { email = it }
        // codeSent is set only after sendOtp returns normally. A thrown error skips the
        // assignment, so the code field stays hidden.
        Btn("Send code") { run { vm.sendOtp(email.trim()); codeSent = true } }
        if (codeSent) {
            Field("Code", code) { code = it }
            Btn("Sign in") { run { vm.verifyOtp(email.trim(), code.trim()) } }
        }
        // idToken is fetched inside the launched block, so a failure there is caught and shown
        // like any other sign-in error.
        Btn("Sign in with Google") { run { vm.signInWithGoogleIdToken(GoogleSignIn.idToken()) } }
        error?.let { ErrorText(it) }
    }
}

@Composable
private fun WaitingForDevice(vm: AppViewModel) {
    val recovery by vm.recoveryInput.collectAsState()
    val busy by vm.e2eeBusy.collectAsState()
    // Computed once while this view stays in composition, not on every recomposition.
    val fingerprint = remember { vm.localDeviceFingerprint() }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text("Waiting for another device to unlock this one.")
        Text("This device: $fingerprint")
        Btn("Check now") { vm.pollSiblingUnlockNow() }
        Field("Recovery code", recovery, vm::updateRecoveryInput)
        // Disabled while an E2EE operation is busy, so unlock attempts cannot overlap.
        Btn("Unlock with recovery code", enabled = !busy) { vm.unlockWithRecoveryCode() }
        Btn("Sign out") { vm.signOut() }
    }
}

// ── Signed in: spaces and tabs ─────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SignedIn(vm: AppViewModel) {
    // rememberSaveable keeps the chosen tab across configuration changes.
    var tab by rememberSaveable { mutableStateOf(MainTab.FEED) }
    // The Meeting tab's "title, with whom" outlives a switch to another tab (its pre-brief and close-out read it).
    var meetingContext by rememberSaveable { mutableStateOf("") }
    val spaces by vm.spaces.collectAsState()
    val active by vm.activeSpaceId.collectAsState()
    val secret by vm.newRecoverySecret.collectAsState()
    val topic by vm.selectedTopic.collectAsState()
    val person by vm.selectedPerson.collectAsState()
    // Shown whenever the view model holds a fresh recovery secret, above the space chips.
    secret?.let { Text("Recovery code (write it down): $it") }
    FlowRow {
        spaces.forEach { s ->
            FilterChip(selected = s.id == active, onClick = { vm.setActiveSpace(s.id) }, label = { Text(s.name) })
        }
        // The "All spaces" chip appears only with two or more spaces. It sets the active space to
        // null, which later screens treat as no space filter.
        if (spaces.size > 1) {
            FilterChip(selected = active == null, onClick = { vm.setActiveSpace(null) }, label = { Text("All spaces") })
        }
    }
    ScrollableTabRow(selectedTabIndex = tab.ordinal, edgePadding = 0.dp) {
        MainTab.entries.forEach { t ->
            Tab(selected = t == tab, onClick = { tab = t }, text = { Text(t.title) })
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Copied into locals because delegated state properties cannot be smart-cast to non-null.
        val openTopic = topic
        val openPerson = person
        when {
            // An open topic replaces any tab's content. A person opens only on the People tab, so
            // switching tabs hides it without clearing the selection, and returning to People
            // shows it again.
            openTopic != null -> TopicScreen(vm, openTopic)
            tab == MainTab.PEOPLE && openPerson != null -> PersonScreen(vm, openPerson)
            else -> when (tab) {
                MainTab.FEED -> FeedScreen(vm)
                MainTab.TOPICS -> TopicsScreen(vm)
                MainTab.PEOPLE -> PeopleScreen(vm)
                MainTab.ASK -> AskScreen(vm)
                // The context lives in SignedIn, so the text typed on the Meeting tab survives
                // switching to other tabs.
                MainTab.MEETING -> MeetingScreen(vm, meetingContext) { meetingContext = it }
                MainTab.INTEGRATIONS -> IntegrationsScreen(vm)
                MainTab.SETTINGS -> SettingsScreen(vm)
            }
        }
    }
}

// ── Feed ───────────────────────────────────────────────────────────────────

@Composable
private fun FeedScreen(vm: AppViewModel) {
    val topics by vm.feedTopics.collectAsState()
    val count by vm.indexEntryCount.collectAsState()
    // Buckets are recomputed only when the topics list changes.
    val buckets = remember(topics) { vm.feedBuckets() }
    Text("$count entries in the local index")
    // The message is shown alongside the sections, which each draw nothing when their bucket is
    // empty.
    if (topics.isEmpty()) Text("Nothing in the feed yet.")
    FeedSection(vm, "Needs me", buckets.needsMe)
    FeedSection(vm, "Blocking me", buckets.blockingMe)
    FeedSection(vm, "Participated", buckets.participated)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FeedSection(vm: AppViewModel, title: String, items: List<FeedTopic>) {
    // An empty bucket draws nothing, not even its heading.
    if (items.isEmpty()) return
    Heading(title)
    items.forEach { t ->
        Bold(t.title)
        if (t.personName.isNotEmpty()) Text(t.personName)
        Text(t.summary)
        FlowRow {
            Btn("Open") { vm.openTopic(t.id) }
            Btn("Unfollow") { vm.unfollowFeedTopic(t.id, t.spaceId) }
            // Same call as Unfollow but with stayUnfollowed set, which separates a lasting
            // unfollow from the default one.
            Btn("Unfollow for good") { vm.unfollowFeedTopic(t.id, t.spaceId, stayUnfollowed = true) }
        }
    }
}

// ── Topics ─────────────────────────────────────────────────────────────────

private val catalogFilters = listOf(
    "following" to "Following", "all" to "All", "unfollowed" to "Unfollowed",
    "needs_me" to "Needs me", "blocking_me" to "Blocking me", "participated" to "Participated",
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TopicsScreen(vm: AppViewModel) {
    val filter by vm.catalogFilter.collectAsState()
    val search by vm.catalogSearch.collectAsState()
    val topics by vm.catalogTopics.collectAsState()
    val hasMore by vm.catalogHasMore.collectAsState()
    val total by vm.catalogTotal.collectAsState()
    val loadingMore by vm.catalogLoadingMore.collectAsState()
    FlowRow {
        // The key goes to the view model and the label is what the chip shows.
        catalogFilters.forEach { (key, label) ->
            FilterChip(selected = key == filter, onClick = { vm.setCatalogFilter(key) }, label = { Text(label) })
        }
    }
    Field("Search topics", search, vm::setCatalogSearch)
    // Compares the number of loaded topics with the server's total. For example, "50 of 120" means
    // more pages remain.
    Text("${topics.size} of $total")
    topics.forEach { t ->
        Bold(t.title)
        Text(t.summary)
        // Empty parts are dropped before joining, so no separators are doubled. For example, an
        // empty attention with "2h" gives "not following · 2h".
        Text(listOf(t.attention, if (t.following) "following" else "not following", t.lastActivity).filter { it.isNotEmpty() }.joinToString(" · "))
        FlowRow {
            Btn("Open") { vm.openTopic(t.id) }
            Btn("Merge…") { vm.openTopicForMerge(t.id) }
        }
    }
    // Shown only while more pages exist, and disabled during a load so the same page is not
    // requested twice.
    if (hasMore) Btn(if (loadingMore) "Loading…" else "More", enabled = !loadingMore) { vm.loadMoreCatalog() }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TopicScreen(vm: AppViewModel, t: TopicDetail) {
    val revive by vm.reviveOnActivity.collectAsState()
    val mergeOpen by vm.mergeOpen.collectAsState()
    val mergeOthers by vm.mergeOthers.collectAsState()
    val mergeTarget by vm.mergeTargetId.collectAsState()
    val mergeMessage by vm.mergeMessage.collectAsState()
    val historyRunning by vm.topicHistoryRunning.collectAsState()
    val historyLog by vm.historyLog.collectAsState()
    Btn("Close") { vm.closeTopic() }
    Heading(t.title)
    Text(t.summary)
    Text(listOf(t.attention, t.lastActivity).filter { it.isNotEmpty() }.joinToString(" · "))
    if (t.entityKeys.isNotEmpty()) Text("Keys: ${t.entityKeys.joinToString(", ")}")
    if (t.blockedBy.isNotEmpty()) Text("Blocked by: ${t.blockedBy.joinToString(", ")}")
    if (t.blocking.isNotEmpty()) Text("Blocking: ${t.blocking.joinToString(", ")}")
    SwitchRow("Following", t.following) { vm.topicFollow(it) }
    // Reads the revive flag from the view model rather than from the topic detail.
    SwitchRow("Revive on new activity", revive) { vm.updateReviveOnActivity(it) }
    if (t.statements.isNotEmpty()) Heading("Statements")
    t.statements.forEach { s ->
        Text("${s.who}${if (s.whenText.isNotEmpty()) " (${s.whenText})" else ""}: ${s.what}")
    }
    if (t.threads.isNotEmpty()) Heading("Threads")
    t.threads.forEach { th ->
        Bold("[${th.platform}] ${th.title}")
        Text(listOf(th.summary, th.lastActivity).filter { it.isNotEmpty() }.joinToString(" · "))
    }
    if (t.people.isNotEmpty()) Heading("People")
    // The last-activity time is appended only when present, so no trailing comma appears.
    t.people.forEach { p -> Text("${p.name} — ${p.involvement}, ${p.relation}${if (p.lastAt.isNotEmpty()) ", ${p.lastAt}" else ""}") }
    if (t.sourceLinks.isNotEmpty()) Heading("Sources (${t.sourceLinkCount})")
    // Falls back from placeLabel to place, and a null url becomes empty and is dropped with the
    // other empty parts.
    t.sourceLinks.forEach { l -> Text(listOf(l.placeLabel.ifEmpty { l.place }, l.url.orEmpty(), l.preview).filter { it.isNotEmpty() }.joinToString(" · ")) }
    if (t.emailSkips.isNotEmpty()) Heading("E-mail senders")
    t.emailSkips.forEach { s ->
        Text("${s.name ?: s.email} <${s.email}>${if (s.skipped) " · skipped" else ""}")
        Btn(if (s.skipped) "Don't skip" else "Skip") {
            // A skipped sender is sent "exempt" and any other sender "skip", with the display name
            // passed even when null.
            vm.emailSkipAction(s.email, if (s.skipped) "exempt" else "skip", s.name)
        }
    }
    Heading("History")
    // Disabled while a history search runs, so only one runs at a time.
    Btn(if (historyRunning) "Finding older…" else "Find older", enabled = !historyRunning) { vm.findOlder() }
    historyLog.forEach { Text(it) }
    Heading("Merge")
    // Merging takes three steps: beginMerge opens the picker, a chip sets the target, and Merge is
    // enabled only once a target id is set. Cancel closes the picker.
    if (!mergeOpen) {
        Btn("Merge another topic in…") { vm.beginMerge() }
    } else {
        mergeOthers.forEach { o ->
            FilterChip(selected = o.id == mergeTarget, onClick = { vm.setMergeTargetId(o.id) }, label = { Text(o.title) })
        }
        FlowRow {
            Btn("Merge", enabled = mergeTarget.isNotEmpty()) { vm.performMerge() }
            Btn("Cancel") { vm.cancelMerge() }
        }
    }
    mergeMessage?.let { Text(it) }
}

// ── People ─────────────────────────────────────────────────────────────────

private val peopleFilters = listOf("all" to "All", "actionable" to "Actionable", "blocking" to "Blocking", "recent" to "Recent")

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PeopleScreen(vm: AppViewModel) {
    val filter by vm.peopleFilter.collectAsState()
    val search by vm.peopleSearch.collectAsState()
    val people by vm.people.collectAsState()
    val total by vm.peopleTotal.collectAsState()
    FlowRow {
        peopleFilters.forEach { (key, label) ->
            FilterChip(selected = key == filter, onClick = { vm.setPeopleFilter(key) }, label = { Text(label) })
        }
    }
    Field("Search people", search, vm::setPeopleSearch)
    Text("${people.size} of $total")
    people.forEach { p ->
        Bold(p.displayName)
        Text("needs me ${p.needsMeCount} · blocking me ${p.blockingMeCount} · ${p.topicCount} topics${p.lastInteraction?.let { " · $it" } ?: ""}")
        // Falls back to the display name when a person has no id.
        Btn("Open") { vm.openPerson(p.id.ifEmpty { p.displayName }) }
    }
}

@Composable
private fun PersonScreen(vm: AppViewModel, p: PersonDetail) {
    Btn("Back") { vm.closePerson() }
    Heading(p.displayName)
    PersonTopics(vm, "Needs me", p.needsMe)
    PersonTopics(vm, "Blocking me", p.blockingMe)
    PersonTopics(vm, "Participated", p.participated)
}

@Composable
private fun PersonTopics(vm: AppViewModel, title: String, items: List<PersonTopicItem>) {
    if (items.isEmpty()) return
    Heading(title)
    items.forEach { t ->
        Bold(t.title)
        // listOfNotNull drops null parts and the filter drops empty ones before joining.
        Text(listOfNotNull(t.summary, t.personRelation).filter { it.isNotEmpty() }.joinToString(" · "))
        Btn("Open topic") { vm.openTopic(t.id) }
    }
}

// ── Ask ────────────────────────────────────────────────────────────────────

@Composable
private fun AskScreen(vm: AppViewModel) {
    val conversations by vm.askConversations.collectAsState()
    val selectedId by vm.askSelectedId.collectAsState()
    val inspectorId by vm.askInspectorMessageId.collectAsState()
    val loading by vm.askLoading.collectAsState()
    val error by vm.askError.collectAsState()
    val active by vm.activeSpaceId.collectAsState()
    var question by rememberSaveable { mutableStateOf("") }
    Btn("New chat") { vm.newAskChat() }
    // With no active space every conversation is listed; otherwise only those of the active space
    // are shown.
    conversations.filter { active == null || it.spaceId == active }.forEach { c ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            FilterChip(selected = c.id == selectedId, onClick = { vm.selectAskChat(c.id) }, label = { Text(c.title) })
            Btn("Delete") { vm.deleteAskChat(c.id) }
        }
    }
    // The inspected message is marked in its heading by AskMessage.
    vm.askSelectedConversation()?.messages?.forEach { m -> AskMessage(vm, m, m.id == inspectorId) }
    Field("Question", question) { question = it }
    Btn(if (loading) "Asking…" else "Ask", enabled = !loading) {
        // The question text is passed before the field is cleared, and the field is cleared
        // without waiting for the answer.
        vm.submitAsk(question)
        question = ""
    }
    error?.let { ErrorText(it) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AskMessage(vm: AppViewModel, m: AskChatMessage, inspected: Boolean) {
    Bold(if (m.role == "user") "You" else if (inspected) "ThreadPool ▸" else "ThreadPool")
    Text(m.text)
    m.citations.forEach { c ->
        Text("“${c.quote}” — ${listOf(c.who, c.whenText, c.title).filter { it.isNotEmpty() }.joinToString(", ")}")
        c.url?.let { Text(it) }
        Btn("Open cited topic") { vm.openTopic(c.topicId) }
    }
    if (m.topics.isNotEmpty()) FlowRow { m.topics.forEach { t -> Btn(t.title) { vm.openTopic(t.topicId) } } }
    m.actions.forEach { a -> AskAction(vm, m.id, a) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AskAction(vm: AppViewModel, messageId: String, a: AskChatAction) {
    // Builds a one-line title per action type, and an unknown type shows its raw type string.
    // Missing titles fall back to ids.
    Bold(
        when (a.type) {
            "merge" -> "Merge “${a.dropTitle ?: a.dropId}” into “${a.keepTitle ?: a.keepId}”"
            "choose_keep" -> "Merge these topics: pick the one to keep"
            "split" -> "Split ${a.threadTitles.joinToString(", ")} out of “${a.topicTitle ?: a.topicId}”${a.newTitle?.let { " as “$it”" } ?: ""}"
            else -> a.type
        }
    )
    a.reason?.let { Text(it) }
    if (a.type == "choose_keep") {
        // candidateTitles and candidateSummaries are read by the same index as candidateIds. For
        // example, ids [a, b] with titles ["X"] show "X" and then "b".
        a.candidateIds.orEmpty().forEachIndexed { i, id ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                FilterChip(selected = a.keepId == id, onClick = { vm.selectAskMergeKeep(messageId, a.id, id) }, label = { Text("Keep") })
                // A candidate counts as dropped when its id is in threadIds. The kept candidate's
                // box is disabled so it cannot also be dropped.
                Checkbox(checked = id in a.threadIds, enabled = id != a.keepId, onCheckedChange = { vm.toggleAskMergeDrop(messageId, a.id, id) })
                Column {
                    Text(a.candidateTitles?.getOrNull(i) ?: id)
                    a.candidateSummaries?.getOrNull(i)?.let { Text(it) }
                }
            }
        }
    }
    Text("Status: ${a.status}${a.resultMessage?.let { " — $it" } ?: ""}")
    // Only proposed or failed actions can be confirmed or dismissed. Any other status is shown as
    // text only.
    if (a.status == "proposed" || a.status == "failed") {
        FlowRow {
            Btn("Confirm") { vm.confirmAskAction(messageId, a.id) }
            Btn("Dismiss") { vm.dismissAskAction(messageId, a.id) }
        }
    }
}

// ── Meeting ────────────────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MeetingScreen(vm: AppViewModel, context: String, setContext: (String) -> Unit) {
    val caps by vm.deviceCaps.collectAsState()
    val prebriefLoading by vm.prebriefLoading.collectAsState()
    val prebriefText by vm.prebriefText.collectAsState()
    val prebriefError by vm.prebriefError.collectAsState()
    val calendarStatus by vm.meetingCalendarStatus.collectAsState()
    val companionId by vm.companionSessionId.collectAsState()
    val companionCards by vm.companionCards.collectAsState()
    val companionListening by vm.companionListening.collectAsState()
    val companionError by vm.companionError.collectAsState()
    val captureListening by vm.captureListening.collectAsState()
    val captureStatus by vm.captureStatus.collectAsState()
    val entries by vm.captureEntries.collectAsState()
    val speakerMap by vm.speakerMap.collectAsState()
    val drafts by vm.speakerDrafts.collectAsState()
    val skipConfirm by vm.skipSpeakerConfirm.collectAsState()
    val closeOutStatus by vm.closeOutStatus.collectAsState()
    // This notice does not hide the meeting controls below it.
    if (!caps.meetingEnabled) Text("Meeting is off on this device (Settings → Preferences).")

    Heading("Pre-brief")
    Field("Meeting (title, with whom)", context, setContext)
    FlowRow {
        // setContext is passed so the view model can write the calendar event into the field.
        Btn("From calendar") { vm.fillMeetingFromCalendar(setContext) }
        // Sends the context as typed at the moment of the tap.
        Btn(if (prebriefLoading) "Preparing…" else "Pre-brief", enabled = !prebriefLoading) { vm.submitPrebrief(context) }
    }
    calendarStatus?.let { Text(it) }
    prebriefError?.let { ErrorText(it) }
    prebriefText?.let { Text(it) }

    Heading("Companion")
    Field("Desktop session ID", companionId, vm::setCompanionSessionId)
    if (companionListening) Btn("Stop following") { vm.stopCompanion() } else Btn("Follow session") { vm.startCompanion() }
    companionError?.let { ErrorText(it) }
    companionCards.forEach { c ->
        Bold("${c.kind.displayLabel}: ${c.title}")
        Text(c.body)
        if (c.citations.isNotEmpty()) Text(c.citations.joinToString(", ") { it.label })
    }

    Heading("Capture")
    if (captureListening) Btn("Stop capture") { vm.stopMeetingCapture() } else Btn("Start capture") { vm.startMeetingCapture() }
    captureStatus?.let { Text(it) }
    // Shows the mapped name for a speaker key and falls back to the raw key.
    entries.forEach { e -> Text("${speakerMap[e.speakerKey] ?: e.speakerKey}: ${e.text}") }

    if (drafts.isNotEmpty()) Heading("Speakers")
    // Reparsed only when the context text changes. A context built by
    // MeetingCalendarContext.formatContext, "Title with A, B", is the form this parse reads.
    val attendees = remember(context) { MeetingSpeakerMap.parseAttendeeNames(context) }
    // Sorting the keys keeps the speaker rows in a stable order across recompositions.
    drafts.keys.sorted().forEach { key ->
        Text("$key${speakerMap[key]?.let { " = $it" } ?: ""}")
        Field("Name for $key", drafts[key].orEmpty()) { vm.setSpeakerDraft(key, it) }
        FlowRow {
            Btn("Apply") { vm.applySpeakerLabel(key) }
            // One button per parsed attendee, so an empty context gives no name buttons.
            attendees.forEach { name -> Btn(name) { vm.applyAttendeeToSpeaker(key, name) } }
        }
    }
    SwitchRow("Close out without confirming speakers", skipConfirm, vm::setSkipSpeakerConfirm)
    // Close-out uses the same context text that the pre-brief used.
    Btn("Close out") { vm.closeOutMeeting(context) }
    closeOutStatus?.let { Text(it) }
}

// ── Integrations ───────────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun IntegrationsScreen(vm: AppViewModel) {
    // The selected platform tab survives configuration changes.
    var platform by rememberSaveable { mutableStateOf(IntegrationPlatformTab.SLACK) }
    val rows by vm.integrations.collectAsState()
    // Runs each time this screen enters composition, which includes every return to the
    // Integrations tab.
    LaunchedEffect(Unit) { vm.reloadIntegrations() }
    FlowRow {
        Btn("Sync now") { vm.syncNow() }
        Btn("Reload") { vm.reloadIntegrations() }
    }
    ScrollableTabRow(selectedTabIndex = platform.ordinal, edgePadding = 0.dp) {
        IntegrationPlatformTab.entries.forEach { p ->
            Tab(selected = p == platform, onClick = { platform = p }, text = { Text(p.title) })
        }
    }
    // The tab's enum name, lowercased, must equal the row id. For example, SLACK becomes "slack",
    // matching the id SlackTab passes to VendorControls.
    val id = platform.name.lowercase()
    val row = rows.firstOrNull { it.id == id }
    // A missing row reads as "Not connected" with no subtitle.
    Text((if (row?.connected == true) "Connected" else "Not connected") + (row?.subtitle?.let { " — $it" } ?: ""))
    when (platform) {
        IntegrationPlatformTab.SLACK -> SlackTab(vm, row)
        IntegrationPlatformTab.GITHUB -> GitHubTab(vm, row)
        IntegrationPlatformTab.JIRA -> JiraTab(vm, row)
        IntegrationPlatformTab.GOOGLE -> GoogleTab(vm, row)
        IntegrationPlatformTab.IMAP -> ImapTab(vm, row)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun VendorControls(
    vm: AppViewModel,
    id: String,
    row: IntegrationRow?,
    syncing: Boolean,
    message: String?,
    failed: Boolean,
    sync: (Boolean) -> Unit,
) {
    FlowRow {
        if (row?.connected == true) Btn("Disconnect") { vm.disconnectIntegration(id) } else Btn("Connect") { vm.connectIntegration(id) }
        // Sync passes false and Resync passes true to the platform's sync call. Both are disabled
        // while a sync runs.
        Btn(if (syncing) "Syncing…" else "Sync", enabled = !syncing) { sync(false) }
        Btn("Resync", enabled = !syncing) { sync(true) }
    }
    // A failed sync shows its message in the error color; otherwise it appears as plain text.
    message?.let { if (failed) ErrorText(it) else Text(it) }
}

@Composable
private fun SlackTab(vm: AppViewModel, row: IntegrationRow?) {
    val syncing by vm.slackSyncing.collectAsState()
    val message by vm.slackSyncMessage.collectAsState()
    val failed by vm.slackSyncFailed.collectAsState()
    val channels by vm.slackAvailableChannels.collectAsState()
    val selection by vm.slackSelection.collectAsState()
    VendorControls(vm, "slack", row, syncing, message, failed) { vm.syncSlack(it) }
    // This load asks the view model to report failures, since the user requested it directly.
    Btn("Load channels") { vm.loadSlackChannels(reportError = true) }
    channels.forEach { c ->
        CheckRow("${c.label} (${c.kindLabel})", c.id in selection) { vm.toggleSlackChannel(c.id, it) }
    }
    // Save appears only after channels have been loaded, so an empty list is never saved from
    // here.
    if (channels.isNotEmpty()) Btn("Save channels") { vm.saveSlackChannels() }
}

@Composable
private fun GitHubTab(vm: AppViewModel, row: IntegrationRow?) {
    val syncing by vm.githubSyncing.collectAsState()
    val message by vm.githubSyncMessage.collectAsState()
    val failed by vm.githubSyncFailed.collectAsState()
    val repos by vm.githubAvailableRepos.collectAsState()
    val selection by vm.githubSelection.collectAsState()
    VendorControls(vm, "github", row, syncing, message, failed) { vm.syncGitHub(it) }
    row?.githubInstallUrl?.let { Text("Install the app: $it") }
    Btn("Load repositories") { vm.loadGithubRepos() }
    repos.forEach { r ->
        CheckRow(r.fullName + if (r.isPrivate) " (private)" else "", r.fullName in selection) { vm.toggleGithubRepo(r.fullName, it) }
    }
    if (repos.isNotEmpty()) Btn("Save repositories") { vm.saveGithubRepos() }
}

@Composable
private fun JiraTab(vm: AppViewModel, row: IntegrationRow?) {
    val syncing by vm.jiraSyncing.collectAsState()
    val message by vm.jiraSyncMessage.collectAsState()
    val failed by vm.jiraSyncFailed.collectAsState()
    val projects by vm.jiraAvailableProjects.collectAsState()
    val selection by vm.jiraSelection.collectAsState()
    VendorControls(vm, "jira", row, syncing, message, failed) { vm.syncJira(it) }
    row?.jiraSite?.let { Text("Site: $it") }
    Btn("Load projects") { vm.loadJiraProjects() }
    projects.forEach { p ->
        CheckRow("${p.key} — ${p.name}", p.key in selection) { vm.toggleJiraProject(p.key, it) }
    }
    if (projects.isNotEmpty()) Btn("Save projects") { vm.saveJiraProjects() }
}

@Composable
private fun GoogleTab(vm: AppViewModel, row: IntegrationRow?) {
    val syncing by vm.googleSyncing.collectAsState()
    val message by vm.googleSyncMessage.collectAsState()
    val failed by vm.googleSyncFailed.collectAsState()
    val sources by vm.googleSources.collectAsState()
    VendorControls(vm, "google", row, syncing, message, failed) { vm.syncGoogle(it) }
    // Each box copies the current sources with one field changed. Save sources is a separate step.
    CheckRow("E-mail", sources.email) { vm.setGoogleSources(sources.copy(email = it)) }
    CheckRow("Docs", sources.docs) { vm.setGoogleSources(sources.copy(docs = it)) }
    CheckRow("Sheets", sources.sheets) { vm.setGoogleSources(sources.copy(sheets = it)) }
    CheckRow("Slides", sources.slides) { vm.setGoogleSources(sources.copy(slides = it)) }
    CheckRow("Drive", sources.drive) { vm.setGoogleSources(sources.copy(drive = it)) }
    CheckRow("Chat", sources.chat) { vm.setGoogleSources(sources.copy(chat = it)) }
    Btn("Save sources") { vm.saveGoogleSources() }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ImapTab(vm: AppViewModel, row: IntegrationRow?) {
    val draft by vm.imapDraft.collectAsState()
    val password by vm.imapPassword.collectAsState()
    val editing by vm.imapEditing.collectAsState()
    val statusMessage by vm.imapStatusMessage.collectAsState()
    val syncing by vm.imapSyncing.collectAsState()
    val message by vm.imapSyncMessage.collectAsState()
    val failed by vm.imapSyncFailed.collectAsState()
    // Summary of the draft account. An empty username shows "(no user)".
    Text("${draft.username.ifEmpty { "(no user)" }} @ ${draft.host}:${draft.port} (${draft.tls})")
    Btn(if (editing) "Done editing" else "Edit") { vm.toggleImapEditing() }
    if (editing) {
        FlowRow {
            // Presets fill the draft for known providers and remain editable in the fields below.
            Btn("Fastmail") { vm.applyFastmailPreset() }
            Btn("iCloud") { vm.applyIcloudPreset() }
        }
        Field("Host", draft.host, vm::setImapHost)
        // The port is edited as text, and the raw string is handed to setImapPort.
        Field("Port", draft.port.toString(), vm::setImapPort)
        Field("TLS (imaps or starttls)", draft.tls, vm::setImapTls)
        Field("Username", draft.username, vm::setImapUsername)
        // The password is masked on screen and kept apart from the draft.
        SecretField("Password", password, vm::setImapPasswordField)
    }
    FlowRow {
        Btn("Test") { vm.testImap() }
        if (row?.connected == true) Btn("Disconnect") { vm.disconnectImap() } else Btn("Connect") { vm.connectImap() }
        Btn(if (syncing) "Syncing…" else "Sync", enabled = !syncing) { vm.syncImap() }
        Btn("Resync", enabled = !syncing) { vm.syncImap(resync = true) }
    }
    statusMessage?.let { Text(it) }
    message?.let { if (failed) ErrorText(it) else Text(it) }
}

// ── Settings ───────────────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SpacesSection(vm: AppViewModel) {
    val spaces by vm.spaces.collectAsState()
    val active by vm.activeSpaceId.collectAsState()
    val newName by vm.newSpaceName.collectAsState()
    Heading("Spaces")
    spaces.forEach { s ->
        var name by remember(s.id, s.name) { mutableStateOf(s.name) }
        Bold(s.name + if (s.id == active) " (active)" else "")
        // The edited name is keyed on the space's id and name, so it resets to the stored name
        // whenever that name changes.
        Field("Name", name) { name = it }
        FlowRow {
            Btn("Rename") { vm.renameSpace(s.id, name) }
            Btn("Delete") { vm.deleteSpace(s.id) }
        }
    }
    Field("New space", newName, vm::updateNewSpaceName)
    Btn("Create space") { vm.createSpace() }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SettingsScreen(vm: AppViewModel) {
    val session by vm.session.collectAsState()
    val settings by vm.appSettings.collectAsState()
    val caps by vm.deviceCaps.collectAsState()
    val draftKind by vm.draftAiKind.collectAsState()
    val draftKey by vm.draftApiKey.collectAsState()
    val aiStatus by vm.aiStatusMessage.collectAsState()
    val deviceId by vm.deviceId.collectAsState()
    val devices by vm.e2eeDevices.collectAsState()
    val busy by vm.e2eeBusy.collectAsState()
    val skips by vm.settingsEmailSkips.collectAsState()
    val billing by vm.billing.collectAsState()
    val billingLoaded by vm.billingLoaded.collectAsState()
    val fcmToken by vm.fcmToken.collectAsState()
    val lastWake by vm.lastWakeKind.collectAsState()
    val debugLog by vm.debugLog.collectAsState()
    // Reloads devices, skipped senders and the debug log each time Settings is shown.
    LaunchedEffect(Unit) {
        vm.refreshE2EEDevices()
        vm.reloadEmailSkips()
        vm.refreshDebugLog()
    }
    Text("Signed in as ${session?.email ?: "?"}")
    Btn("Sign out") { vm.signOut() }
    SpacesSection(vm)

    Heading("Preferences")
    SwitchRow("Meeting (on-device transcription)", caps.meetingEnabled) { vm.updateDeviceCaps(caps.copy(meetingEnabled = it)) }
    SwitchRow("Background sync", caps.backgroundIngestEnabled) { vm.updateDeviceCaps(caps.copy(backgroundIngestEnabled = it)) }
    SwitchRow("Revive unfollowed topics on new activity", settings.reviveUnfollowedOnActivity, vm::updateReviveUnfollowedOnActivity)
    SwitchRow("Debug mode", settings.debugMode, vm::updateDebugMode)
    // The text draft is keyed on the stored value and resets when the setting changes.
    var poll by remember(settings.pollIntervalSeconds) { mutableStateOf(settings.pollIntervalSeconds.toString()) }
    Field("Feed refresh, seconds (30–600)", poll) { poll = it }
    // Input that does not parse as an integer is ignored, with no message.
    Btn("Set refresh") { poll.trim().toIntOrNull()?.let(vm::updatePollIntervalSeconds) }
    var threshold by remember(settings.clusteringThreshold) { mutableStateOf(settings.clusteringThreshold.toString()) }
    Field("Clustering threshold (0.5–0.95)", threshold) { threshold = it }
    // Input that does not parse as a number is ignored, with no message.
    Btn("Set threshold") { threshold.trim().toDoubleOrNull()?.let(vm::updateClusteringThreshold) }

    Heading("AI provider")
    FlowRow {
        AiProviderKind.entries.forEach { k ->
            FilterChip(selected = k == draftKind, onClick = { vm.setDraftAiKind(k) }, label = { Text(k.label) })
        }
    }
    if (draftKind != AiProviderKind.COMPANY) {
        SecretField("API key", draftKey, vm::setDraftApiKey)
        if (vm.hasStoredAiKey(draftKind)) Btn("Clear stored key") { vm.clearAiKey() }
    }
    FlowRow {
        Btn("Save") { vm.saveAiSettings() }
        Btn("Test") { vm.testAiConnection() }
    }
    aiStatus?.let { Text(it) }

    Heading("Devices")
    // The same fingerprint is used below to hide Revoke for this device.
    val fingerprint = remember { vm.localDeviceFingerprint() }
    Text("This device: $fingerprint${deviceId?.let { " (registered as $it)" } ?: ""}")
    Text(if (vm.hasRecoveryBackup()) "Recovery code saved on this device" else "No recovery code on this device")
    devices.forEach { d ->
        Text("${d.name ?: d.platform} · ${d.fingerprint}")
        // This device's own entry gets no Revoke button, so it cannot revoke itself from here.
        if (d.fingerprint != fingerprint) Btn("Revoke", enabled = !busy) { vm.revokeE2EEDevice(d.id) }
    }
    Btn("Refresh devices") { vm.refreshE2EEDevices() }

    Heading("Skipped e-mail senders")
    if (skips.isEmpty()) Text("None")
    skips.forEach { s ->
        Text("${s.name ?: s.email} <${s.email}> · ${s.strikes} strikes${if (s.skipped) " · skipped" else ""}${if (s.exempt) " · allowed" else ""}")
        // Skipped senders are offered "Allow", which sends "exempt"; all others are offered
        // "Skip".
        Btn(if (s.skipped) "Allow" else "Skip") { vm.settingsEmailSkipAction(s.email, if (s.skipped) "exempt" else "skip", s.name) }
    }

    Heading("Billing")
    // Stays visible until billing has loaded, alongside whatever billing text already exists.
    if (!billingLoaded) Text("Loading…")
    if (billing.planSummary.isNotEmpty()) Text(billing.planSummary)
    if (billing.quotaText.isNotEmpty()) Text(billing.quotaText)
    if (billing.blockedReason.isNotEmpty()) Text(billing.blockedReason)
    FlowRow {
        if (billing.showUpgrade) Btn("Upgrade") { vm.billingCheckout() }
        if (billing.showPortal) Btn("Manage subscription") { vm.billingPortal() }
        Btn("Reload billing") { vm.loadBilling() }
    }

    Heading("Push")
    Text(if (fcmToken != null) "Push token received" else "No push token yet")
    lastWake?.let { Text("Last wake: $it") }

    Heading("Debug log")
    // A local copy allows a smart cast, which the delegated property does not.
    val log = debugLog
    if (log == null) {
        Text("No sync log")
    } else {
        // A log with no finish time shows "—", and the model is mentioned only when recorded.
        Text("Started ${log.startedAt}, finished ${log.finishedAt ?: "—"}${log.vertexModel?.let { ", model $it" } ?: ""}")
        log.pages.forEach { Text("${it.at} ${it.message}") }
    }
    FlowRow {
        Btn("Refresh log") { vm.refreshDebugLog() }
        Btn("Clear log") { vm.clearDebugLog() }
    }
}

// ── Small pieces ───────────────────────────────────────────────────────────

@Composable
private fun Heading(text: String) {
    // Top padding separates each section from the content above it.
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun Bold(text: String) {
    Text(text, fontWeight = FontWeight.Bold)
}

@Composable
private fun ErrorText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error)
}

@Composable
private fun Btn(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Compact padding and a trailing gap let several buttons sit side by side in a FlowRow.
    Button(onClick = onClick, enabled = enabled, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
        modifier = Modifier.padding(end = 4.dp)) {
        Text(label)
    }
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    // Single-line and full-width, so every field fits the column the same way.
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun SecretField(label: String, value: String, onChange: (String) -> Unit) {
    // Masking changes only what is drawn; the value passed in and out stays plain text.
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(checked = checked, onCheckedChange = onChange)
        Text(label, modifier = Modifier.padding(start = 8.dp))
    }
}

@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label)
    }
}
