package ai.pellevio.threadpool

import ai.pellevio.threadpool.auth.SupabaseAuthClient
import ai.pellevio.threadpool.crypto.SpaceKeyStore
import ai.pellevio.threadpool.meeting.MeetingAndroidPermissions
import ai.pellevio.threadpool.meeting.MeetingCalendarContext
import ai.pellevio.threadpool.meeting.MeetingCalendarReader
import ai.pellevio.threadpool.people.PeopleService
import ai.pellevio.threadpool.people.PersonDetail

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    internal val auth = SupabaseAuthClient()
    internal val _status = MutableStateFlow<String?>(null)
    private val _peopleFilter = MutableStateFlow("")
    private val _peopleSearch = MutableStateFlow("")
    private val _selectedPerson = MutableStateFlow<PersonDetail?>(null)
    private val _activeSpaceId = MutableStateFlow<String?>(null)
    private val _meetingCalendarStatus = MutableStateFlow<String?>(null)
    internal var spaceIds: List<String> = emptyList()

    // ── Permission callbacks ────────────────────────────────────────────────
    var requestCalendarPermission: (() -> Unit)? = null
    private var pendingCalendarFill: ((String) -> Unit)? = null

    private var peopleSearchJob: Job? = null

    fun setPeopleFilter(filter: String) {
        _peopleFilter.value = filter
        viewModelScope.launch {
            runCatching {
                val s = validSession()
                loadPeopleInternal(s)
            }.onFailure { _status.value = it.message }
        }
    }

    fun setPeopleSearch(q: String) {
        _peopleSearch.value = q
        peopleSearchJob?.cancel()
        peopleSearchJob = viewModelScope.launch {
            // Debounce: a newer query cancels this job before the load starts.
            delay(250L)
            runCatching {
                val s = validSession()
                loadPeopleInternal(s)
            }.onFailure { _status.value = it.message }
        }
    }

    fun openPerson(idOrName: String) {
        viewModelScope.launch {
            runCatching {
                val spaceId = _activeSpaceId.value ?: spaceIds.firstOrNull()
                    ?: error("No active space")
                val sdk = SpaceKeyStore.sdk(getApplication(), spaceId)
                val s = validSession()
                _selectedPerson.value = PeopleService.loadDetail(auth, s, spaceId, sdk, idOrName)
            }.onFailure { _status.value = it.message }
        }
    }

    fun closePerson() { _selectedPerson.value = null }

    // ── Meeting calendar prefill ────────────────────────────────────────────

    /**
     * Read the device calendar's next upcoming event and pass a meeting
     * context string built from it to [onFilled].
     *
     * - Permission already granted → runs immediately.
     * - Permission missing → stores [onFilled] and invokes the
     *   [requestCalendarPermission] lambda; if none is set, publishes
     *   "Calendar permission required" to the calendar status.
     */
    fun fillMeetingFromCalendar(onFilled: (String) -> Unit) {
        val ctx = getApplication<Application>()
        if (MeetingAndroidPermissions.hasCalendarPermission(ctx)) {
            fillMeetingFromCalendarInternal(onFilled)
        } else {
            // Park the callback and ask for the permission.
            // onCalendarPermissionResult is called when the user responds.
            pendingCalendarFill = onFilled
            requestCalendarPermission?.invoke()
                ?: run { _meetingCalendarStatus.value = "Calendar permission required" }
        }
    }

    /**
     * Called when the calendar permission request completes.
     * If [granted] and there is a pending callback, fires it. If not
     * granted, publishes a denial message.
     */
    fun onCalendarPermissionResult(granted: Boolean) {
        val cb = pendingCalendarFill
        pendingCalendarFill = null
        if (granted) {
            if (cb != null) fillMeetingFromCalendarInternal(cb)
        } else {
            _meetingCalendarStatus.value = "Calendar permission denied — enable in Settings"
        }
    }

    private fun fillMeetingFromCalendarInternal(onFilled: (String) -> Unit) {
        viewModelScope.launch {
            _meetingCalendarStatus.value = null
            runCatching {
                val next = MeetingCalendarReader.upcomingEvent(getApplication())
                onFilled(MeetingCalendarContext.formatContext(next))
            }.onFailure { _meetingCalendarStatus.value = it.message }
        }
    }

}
