/*
 * Holds the app's whole UI state as StateFlows and drives it through a single RemoteClient built
 * from the saved server address and auth token. SharedPreferences stores the address, the token
 * and the member's name and username. Login or register stores the token and starts the refreshes,
 * and logout clears all of it. Profile, link, contact and knowledge edits each launch a coroutine
 * that sends one request and copies the returned lists into both the matching list flow and the
 * session snapshot. Two polling loops keep the chat session list and the open session's messages
 * current until logout or clearing cancels them.
 */
package com.dradatro.sitebridge

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dradatro.sitebridge.api.RemoteClient
import com.dradatro.sitebridge.model.AgentMember
import com.dradatro.sitebridge.model.SiteChatMessage
import com.dradatro.sitebridge.model.SiteChatSession
import com.dradatro.sitebridge.model.SiteKnowledge
import com.dradatro.sitebridge.model.SiteLink
import com.dradatro.sitebridge.model.SiteLinkSaveRequest
import com.dradatro.sitebridge.model.SiteMemberSessionData
import com.dradatro.sitebridge.model.SiteTouch
import com.dradatro.sitebridge.model.SiteTouchSaveRequest
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Keys used here are "server_address", "auth_token", "member_name" and "member_username".
     * rebuildClient, login, register and logout all read or write the same keys, so renaming one
     * means changing every use.
     */
    private val prefs: SharedPreferences = app.getSharedPreferences("site_bridge", Context.MODE_PRIVATE)
    /**
     * Replaced whole by rebuildClient and never set back to null, so the `client ?: return` guards
     * only skip work if it has not been built yet.
     */
    private var client: RemoteClient? = null
    /**
     * The parent job of both polling loops; cancelling it stops the session loop and the message
     * loop together.
     */
    private var pollJob: Job? = null

    private val _connectMode = MutableStateFlow(false)
    val connectMode: StateFlow<Boolean> = _connectMode.asStateFlow()

    /**
     * A stored value wins over the default, so once an address is saved the default is only used
     * again through rebuildClient's blank fallback.
     */
    private val _serverAddress = MutableStateFlow(prefs.getString("server_address", AppConfig.DEFAULT_SERVER) ?: "")
    val serverAddress: StateFlow<String> = _serverAddress.asStateFlow()

    /**
     * A nonblank stored token is taken as a login at startup; the token is not checked against the
     * server here.
     */
    private val _isLoggedIn = MutableStateFlow(!prefs.getString("auth_token", null).isNullOrBlank())
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _sendBusy = MutableStateFlow(false)
    val sendBusy: StateFlow<Boolean> = _sendBusy.asStateFlow()

    private val _loginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = _loginError.asStateFlow()

    /**
     * Filled from the client's lastTrace after each login or register attempt, on success and on
     * failure, and cleared at the start of the next attempt.
     */
    private val _loginTrace = MutableStateFlow("")
    val loginTrace: StateFlow<String> = _loginTrace.asStateFlow()

    private val _profileError = MutableStateFlow<String?>(null)
    val profileError: StateFlow<String?> = _profileError.asStateFlow()

    private val _walletBusy = MutableStateFlow(false)
    val walletBusy: StateFlow<Boolean> = _walletBusy.asStateFlow()

    private val _walletError = MutableStateFlow<String?>(null)
    val walletError: StateFlow<String?> = _walletError.asStateFlow()

    private val _memberName = MutableStateFlow(prefs.getString("member_name", "") ?: "")
    val memberName: StateFlow<String> = _memberName.asStateFlow()

    private val _memberUsername = MutableStateFlow(prefs.getString("member_username", "") ?: "")
    val memberUsername: StateFlow<String> = _memberUsername.asStateFlow()

    private val _activeTab = MutableStateFlow(AppTab.PROFILE)
    val activeTab: StateFlow<AppTab> = _activeTab.asStateFlow()

    private val _siteMember = MutableStateFlow<AgentMember?>(null)
    val siteMember: StateFlow<AgentMember?> = _siteMember.asStateFlow()

    private val _siteSession = MutableStateFlow<SiteMemberSessionData?>(null)
    val siteSession: StateFlow<SiteMemberSessionData?> = _siteSession.asStateFlow()

    private val _siteLinks = MutableStateFlow<List<SiteLink>>(emptyList())
    val siteLinks: StateFlow<List<SiteLink>> = _siteLinks.asStateFlow()

    private val _siteTouches = MutableStateFlow<List<SiteTouch>>(emptyList())
    val siteTouches: StateFlow<List<SiteTouch>> = _siteTouches.asStateFlow()

    private val _siteKnowledge = MutableStateFlow<List<SiteKnowledge>>(emptyList())
    val siteKnowledge: StateFlow<List<SiteKnowledge>> = _siteKnowledge.asStateFlow()

    private val _sessionKeyword = MutableStateFlow("")
    val sessionKeyword: StateFlow<String> = _sessionKeyword.asStateFlow()

    private val _sessions = MutableStateFlow<List<SiteChatSession>>(emptyList())
    val sessions: StateFlow<List<SiteChatSession>> = _sessions.asStateFlow()

    private val _selectedSessionId = MutableStateFlow<String?>(null)
    val selectedSessionId: StateFlow<String?> = _selectedSessionId.asStateFlow()

    private val _messages = MutableStateFlow<List<SiteChatMessage>>(emptyList())
    val messages: StateFlow<List<SiteChatMessage>> = _messages.asStateFlow()

    private val _draft = MutableStateFlow("")
    val draft: StateFlow<String> = _draft.asStateFlow()

    /**
     * rebuildClient must run first, because the refreshes below and the polling loops return early
     * while client is null.
     */
    init {
        rebuildClient()
        if (_isLoggedIn.value) {
            startPolling()
            viewModelScope.launch {
                refreshProfile()
                refreshBalance()
            }
        }
    }

    fun isConfigured(): Boolean = serverAddress.value.isNotBlank()

    fun openConnect() {
        _connectMode.value = true
    }

    fun saveAddress(address: String) {
        val normalized = address.trim().removeSuffix("/")
        _serverAddress.value = normalized
        prefs.edit().putString("server_address", normalized).apply()
        _connectMode.value = false
        // The new client reads the token again from prefs, so changing the address keeps the user
        // logged in.
        rebuildClient()
    }

    fun setActiveTab(tab: AppTab) {
        _activeTab.value = tab
    }

    fun setSessionKeyword(value: String) {
        _sessionKeyword.value = value
    }

    fun setDraft(value: String) {
        _draft.value = value
    }

    fun currentPublicUrl(): String = siteMember.value?.public_url ?: ""

    fun currentQrUrl(): String = siteMember.value?.qr_url ?: ""

    /**
     * Both inputs are trimmed before sending, and the account is used as the username fallback.
     * _loading covers the whole attempt.
     */
    fun login(account: String, password: String) {
        viewModelScope.launch {
            val c = client ?: return@launch
            _loading.value = true
            _loginError.value = null
            _loginTrace.value = ""
            try {
                val resp = c.login(account.trim(), password.trim())
                // Read right after the call so the trace belongs to this request; the catch below
                // does the same for failures.
                _loginTrace.value = c.lastTrace?.format().orEmpty()
                val data = resp?.data
                if (resp?.code == 0 && data != null) {
                    // The token is set on the client before the refreshes below, so those requests
                    // are sent with it.
                    c.setAuthToken(data.token)
                    // If the response has no member, the trimmed account becomes the username and
                    // the name falls back to that username.
                    val username = data.member?.username ?: account.trim()
                    val name = data.member?.name ?: username
                    // Persisted so that the next launch starts logged in, and so that
                    // rebuildClient can reattach the token.
                    prefs.edit()
                        .putString("auth_token", data.token)
                        .putString("member_name", name)
                        .putString("member_username", username)
                        .apply()

                    _memberName.value = name
                    _memberUsername.value = username
                    _isLoggedIn.value = true
                    _loginError.value = null
                    // refreshAll(true) makes refreshSessions select the first listed session
                    // instead of keeping an older selection.
                    startPolling()
                    refreshAll(true)
                    refreshBalance()
                } else {
                    _loginError.value = resp?.message ?: "Login failed"
                }
            } catch (e: Exception) {
                // Any exception from the call is shown as the login error, using its message or
                // "Login failed" when it has none.
                _loginTrace.value = c.lastTrace?.format().orEmpty()
                _loginError.value = e.message ?: "Login failed"
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Works like login with the register call. When the response has no member, the trimmed
     * username entered here is stored.
     */
    fun register(username: String, email: String, password: String) {
        viewModelScope.launch {
            val c = client ?: return@launch
            _loading.value = true
            _loginError.value = null
            _loginTrace.value = ""
            try {
                val resp = c.register(username.trim(), email.trim(), password.trim())
                _loginTrace.value = c.lastTrace?.format().orEmpty()
                val data = resp?.data
                if (resp?.code == 0 && data != null) {
                    c.setAuthToken(data.token)
                    val uname = data.member?.username ?: username.trim()
                    val name = data.member?.name ?: uname
                    prefs.edit()
                        .putString("auth_token", data.token)
                        .putString("member_name", name)
                        .putString("member_username", uname)
                        .apply()

                    _memberName.value = name
                    _memberUsername.value = uname
                    _isLoggedIn.value = true
                    _loginError.value = null
                    startPolling()
                    refreshAll(true)
                    refreshBalance()
                } else {
                    _loginError.value = resp?.message ?: "Register failed"
                }
            } catch (e: Exception) {
                _loginTrace.value = c.lastTrace?.format().orEmpty()
                _loginError.value = e.message ?: "Register failed"
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Runs without a coroutine and resets every flow to its initial value, so a later login starts
     * with no data from the previous member.
     */
    fun logout() {
        // Polling is cancelled before the token is removed. The client stays in place but sends no
        // token from here on.
        pollJob?.cancel()
        client?.setAuthToken(null)
        prefs.edit()
            .remove("auth_token")
            .remove("member_name")
            .remove("member_username")
            .apply()

        _isLoggedIn.value = false
        _memberName.value = ""
        _memberUsername.value = ""
        _siteMember.value = null
        _siteSession.value = null
        _siteLinks.value = emptyList()
        _siteTouches.value = emptyList()
        _siteKnowledge.value = emptyList()
        _sessions.value = emptyList()
        _selectedSessionId.value = null
        _messages.value = emptyList()
        _draft.value = ""
        _loginError.value = null
        _loginTrace.value = ""
        _profileError.value = null
        _walletError.value = null
        _activeTab.value = AppTab.PROFILE
    }

    /**
     * refreshProfile and refreshBalance each start their own coroutine and are not awaited, so
     * they run alongside the session refresh. refreshSessions and refreshMessages are suspend
     * calls run in order, so messages load for the session that refreshSessions just selected.
     */
    fun refreshAll(forceSession: Boolean = false) {
        viewModelScope.launch {
            refreshProfile()
            refreshBalance()
            refreshSessions(forceSession)
            refreshMessages()
        }
    }

    /**
     * Skips the request while no username is known, for example after logout. A failure leaves the
     * earlier profile data in place and only sets _profileError.
     */
    fun refreshProfile() {
        viewModelScope.launch {
            val c = client ?: return@launch
            val username = memberUsername.value.trim()
            if (username.isBlank()) return@launch

            _profileError.value = null
            val resp = c.siteMemberSession(username)
            // Needs code 0 and a data body. The session snapshot and the member, link, contact and
            // knowledge lists are all taken from the same response.
            if (resp?.code == 0 && resp.data != null) {
                val data = resp.data
                _siteSession.value = data
                _siteMember.value = data.member
                _siteLinks.value = data.links
                _siteTouches.value = data.touches
                _siteKnowledge.value = data.knowledge
                if (data.member != null) {
                    // Name fallback order: the member's name, then its username, then the current
                    // name.
                    _memberName.value = data.member.name ?: data.member.username ?: memberName.value
                }
            } else {
                _profileError.value = resp?.message ?: "Failed to load profile"
            }
        }
    }

    /**
     * Does nothing while logged out. _walletBusy covers the request and is reset in finally.
     */
    fun refreshBalance() {
        viewModelScope.launch {
            val c = client ?: return@launch
            if (!isLoggedIn.value) return@launch
            _walletError.value = null
            _walletBusy.value = true
            try {
                val resp = c.balance()
                if (resp?.code == 0 && resp.data != null) {
                    val balance = resp.data.balance
                    // The balance is only stored inside the session snapshot. If the profile has
                    // not loaded yet, ?.copy leaves the snapshot null and this balance is dropped.
                    _siteSession.value = _siteSession.value?.copy(balance = balance)
                } else {
                    _walletError.value = resp?.message ?: "Failed to load balance"
                }
            } finally {
                _walletBusy.value = false
            }
        }
    }

    /**
     * The code is trimmed, and a blank code returns before any coroutine starts. On success the
     * returned balance goes into the session snapshot, the same way as in refreshBalance.
     */
    fun redeem(code: String) {
        val trimmed = code.trim()
        if (trimmed.isBlank()) return
        viewModelScope.launch {
            val c = client ?: return@launch
            if (!isLoggedIn.value) return@launch
            _walletError.value = null
            _walletBusy.value = true
            try {
                val resp = c.redeem(trimmed)
                if (resp?.code == 0 && resp.data != null) {
                    val balance = resp.data.balance
                    _siteSession.value = _siteSession.value?.copy(balance = balance)
                } else {
                    _walletError.value = resp?.message ?: "Redeem failed"
                }
            } finally {
                _walletBusy.value = false
            }
        }
    }

    /**
     * All three fields are sent trimmed. On success the new name is stored at once and the full
     * profile is then loaded again.
     */
    fun saveProfile(name: String, email: String, mobile: String) {
        viewModelScope.launch {
            val c = client ?: return@launch
            val username = memberUsername.value.trim()
            if (username.isBlank()) return@launch

            _loading.value = true
            _profileError.value = null
            try {
                val resp = c.saveProfile(username, name.trim(), email.trim(), mobile.trim())
                // Requires the response to carry a member, not just a data body; otherwise the
                // response message or a default is shown.
                if (resp?.code == 0 && resp.data?.member != null) {
                    _siteMember.value = resp.data.member
                    _memberName.value = resp.data.member.name ?: resp.data.member.username ?: memberName.value
                    prefs.edit().putString("member_name", _memberName.value).apply()
                    // Starts a separate reload and does not wait for it, so _loading may already
                    // be false while this reload is still running.
                    refreshProfile()
                } else {
                    _profileError.value = resp?.message ?: "Failed to save profile"
                }
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Blank ids and channel ids are sent as null. Title, url and summary are trimmed, and sort is
     * passed unchanged.
     */
    fun saveLink(id: String?, channelId: String?, title: String, url: String, summary: String, sort: Int) {
        viewModelScope.launch {
            val c = client ?: return@launch
            val username = memberUsername.value.trim()
            if (username.isBlank()) return@launch

            _loading.value = true
            _profileError.value = null
            try {
                val resp = c.saveLink(
                    SiteLinkSaveRequest(
                        username = username,
                        id = id?.takeIf { it.isNotBlank() },
                        channel_id = channelId?.takeIf { it.isNotBlank() },
                        title = title.trim(),
                        url = url.trim(),
                        summary = summary.trim(),
                        sort = sort,
                    ),
                )
                if (resp?.code == 0 && resp.data != null) {
                    _siteLinks.value = resp.data.links
                    // Keep the known channel options when the response carries none
                    _siteSession.value = _siteSession.value?.copy(
                        links = resp.data.links,
                        link_channels = resp.data.link_channels.ifEmpty { _siteSession.value?.link_channels ?: emptyList() },
                    )
                } else {
                    _profileError.value = resp?.message ?: "Failed to save link"
                }
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Blank usernames or ids return before any request is made. On success the returned links
     * replace both copies, with the same channel fallback as saveLink.
     */
    fun deleteLink(id: String) {
        viewModelScope.launch {
            val c = client ?: return@launch
            val username = memberUsername.value.trim()
            if (username.isBlank() || id.isBlank()) return@launch

            _loading.value = true
            _profileError.value = null
            try {
                val resp = c.deleteLink(username, id)
                if (resp?.code == 0 && resp.data != null) {
                    _siteLinks.value = resp.data.links
                    // If the response has no link channels, the channels already held are kept.
                    _siteSession.value = _siteSession.value?.copy(
                        links = resp.data.links,
                        link_channels = resp.data.link_channels.ifEmpty { _siteSession.value?.link_channels ?: emptyList() },
                    )
                } else {
                    _profileError.value = resp?.message ?: "Failed to delete link"
                }
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Same flow as saveLink for contact entries: blank ids become null, text is trimmed, and the
     * returned touches replace both the list flow and the snapshot.
     */
    fun saveTouch(id: String?, channelId: String?, title: String, value: String, sort: Int) {
        viewModelScope.launch {
            val c = client ?: return@launch
            val username = memberUsername.value.trim()
            if (username.isBlank()) return@launch

            _loading.value = true
            _profileError.value = null
            try {
                // The error messages in this method and in deleteTouch call these entries
                // contacts.
                val resp = c.saveTouch(
                    SiteTouchSaveRequest(
                        username = username,
                        id = id?.takeIf { it.isNotBlank() },
                        channel_id = channelId?.takeIf { it.isNotBlank() },
                        title = title.trim(),
                        value = value.trim(),
                        sort = sort,
                    ),
                )
                if (resp?.code == 0 && resp.data != null) {
                    _siteTouches.value = resp.data.touches
                    _siteSession.value = _siteSession.value?.copy(
                        touches = resp.data.touches,
                        touch_channels = resp.data.touch_channels.ifEmpty { _siteSession.value?.touch_channels ?: emptyList() },
                    )
                } else {
                    _profileError.value = resp?.message ?: "Failed to save contact"
                }
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Returns early on a blank username or id, and otherwise mirrors deleteLink for contact
     * entries.
     */
    fun deleteTouch(id: String) {
        viewModelScope.launch {
            val c = client ?: return@launch
            val username = memberUsername.value.trim()
            if (username.isBlank() || id.isBlank()) return@launch

            _loading.value = true
            _profileError.value = null
            try {
                val resp = c.deleteTouch(username, id)
                if (resp?.code == 0 && resp.data != null) {
                    _siteTouches.value = resp.data.touches
                    _siteSession.value = _siteSession.value?.copy(
                        touches = resp.data.touches,
                        touch_channels = resp.data.touch_channels.ifEmpty { _siteSession.value?.touch_channels ?: emptyList() },
                    )
                } else {
                    _profileError.value = resp?.message ?: "Failed to delete contact"
                }
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * The server returns the member's full knowledge list, which applyKnowledgeResult writes into
     * both places.
     */
    fun generateLinkKnowledge(id: String) {
        viewModelScope.launch {
            val c = client ?: return@launch
            val username = memberUsername.value.trim()
            if (username.isBlank() || id.isBlank()) return@launch
            _loading.value = true
            _profileError.value = null
            try {
                val resp = c.generateLinkKnowledge(username, id)
                if (resp?.code == 0 && resp.data != null) applyKnowledgeResult(resp.data.knowledge)
                else _profileError.value = resp?.message ?: "Failed to generate knowledge"
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Same as generateLinkKnowledge, except the id refers to a contact entry.
     */
    fun generateTouchKnowledge(id: String) {
        viewModelScope.launch {
            val c = client ?: return@launch
            val username = memberUsername.value.trim()
            if (username.isBlank() || id.isBlank()) return@launch
            _loading.value = true
            _profileError.value = null
            try {
                val resp = c.generateTouchKnowledge(username, id)
                if (resp?.code == 0 && resp.data != null) applyKnowledgeResult(resp.data.knowledge)
                else _profileError.value = resp?.message ?: "Failed to generate knowledge"
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * The returned knowledge list replaces the current one as a whole; no entry is removed
     * locally.
     */
    fun deleteKnowledge(id: String) {
        viewModelScope.launch {
            val c = client ?: return@launch
            val username = memberUsername.value.trim()
            if (username.isBlank() || id.isBlank()) return@launch
            _loading.value = true
            _profileError.value = null
            try {
                val resp = c.deleteKnowledge(username, id)
                if (resp?.code == 0 && resp.data != null) applyKnowledgeResult(resp.data.knowledge)
                else _profileError.value = resp?.message ?: "Failed to delete knowledge"
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Reads the picked document's name, MIME type and bytes through the app's ContentResolver,
     * then uploads them for the current username.
     */
    fun uploadKnowledgeDocument(uri: Uri) {
        viewModelScope.launch {
            val c = client ?: return@launch
            val username = memberUsername.value.trim()
            if (username.isBlank()) return@launch
            _loading.value = true
            _profileError.value = null
            try {
                val resolver = getApplication<Application>().contentResolver
                // The name lookup runs on the IO dispatcher because it may query a content
                // provider.
                val fileName = withContext(Dispatchers.IO) { resolveFileName(resolver, uri) }
                // When the provider reports no type, the generic binary type is sent.
                val mimeType = resolver.getType(uri) ?: "application/octet-stream"
                val bytes = readDocumentBytes(resolver, uri)
                // A missing name or unreadable content ends the attempt before any upload, with
                // the same message as the read exceptions below.
                if (fileName.isNullOrBlank() || bytes == null) {
                    _profileError.value = "Failed to read document"
                    // Returning here still runs the finally block, so _loading is reset.
                    return@launch
                }
                val resp = c.uploadKnowledgeDocument(username, fileName, mimeType, bytes)
                if (resp?.code == 0 && resp.data != null) applyKnowledgeResult(resp.data.knowledge)
                else _profileError.value = resp?.message ?: "Failed to upload knowledge document"
            } catch (e: IOException) {
                _profileError.value = "Failed to read document"
            } catch (e: SecurityException) {
                _profileError.value = "Failed to read document"
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Keeps _siteKnowledge and the snapshot's knowledge in step. When no snapshot is loaded, only
     * the list flow changes.
     */
    private fun applyKnowledgeResult(list: List<SiteKnowledge>) {
        _siteKnowledge.value = list
        _siteSession.value = _siteSession.value?.copy(knowledge = list)
    }

    /**
     * Asks the provider for the DISPLAY_NAME column of the first row and closes the cursor in
     * every case.
     */
    internal fun resolveDisplayName(resolver: ContentResolver, uri: Uri): String? {
        var cursor: Cursor? = null
        try {
            cursor = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // A provider without the column gives an index of -1, and the code then falls
                // through to the path-based name.
                if (idx >= 0) return cursor.getString(idx)
            }
        } finally {
            cursor?.close()
        }
        // Fallback when there is no row or no column: a last segment of "primary:Download/a.pdf"
        // becomes "a.pdf". A URI with no path segments gives null.
        return uri.lastPathSegment?.substringAfterLast('/')
    }

    /**
     * The selection is set before the refresh because refreshMessages reads selectedSessionId.
     */
    fun selectSession(sessionId: String) {
        _selectedSessionId.value = sessionId
        viewModelScope.launch { refreshMessages() }
    }

    fun sendReply() {
        // The session id and trimmed text are read before launching, so edits made while the
        // request runs do not change what is sent.
        val sid = selectedSessionId.value ?: return
        val text = draft.value.trim()
        if (text.isBlank()) return

        // _sendBusy covers the request. A non-zero code leaves the draft in place, and no error is
        // shown.
        viewModelScope.launch {
            val c = client ?: return@launch
            _sendBusy.value = true
            try {
                val resp = c.reply(sid, text)
                if (resp?.code == 0) {
                    // The draft is cleared only after the server accepts the reply.
                    _draft.value = ""
                    // Messages and session are each updated only when the response carries them.
                    resp.data?.messages?.let { _messages.value = it }
                    resp.data?.session?.let { mergeSession(it) }
                }
            } finally {
                _sendBusy.value = false
            }
        }
    }

    /**
     * Loads the session list filtered by the current keyword and adjusts the selection. A failed
     * response leaves the list and selection as they were.
     */
    private suspend fun refreshSessions(forceSession: Boolean) {
        val c = client ?: return
        val resp = c.listSessions(sessionKeyword.value)
        if (resp?.code == 0) {
            // A missing list counts as empty, which also clears the selection and messages below.
            val list = resp.data?.list.orEmpty()
            _sessions.value = list

            val current = selectedSessionId.value
            // Example: with "s2" selected and a list of [s1, s2], a polled call keeps s2. A forced
            // call, or one where s2 is no longer listed, selects s1.
            when {
                list.isEmpty() -> {
                    _selectedSessionId.value = null
                    _messages.value = emptyList()
                }
                // Keep the current selection while it is still listed
                !current.isNullOrBlank() && !forceSession && list.any { it.id == current } -> Unit
                else -> _selectedSessionId.value = list.first().id
            }
        }
    }

    /**
     * Returns without a request when nothing is selected. Otherwise it replaces the messages with
     * the server's list, which is empty if the body has none.
     */
    private suspend fun refreshMessages() {
        val c = client ?: return
        val sid = selectedSessionId.value ?: return
        val resp = c.listMessages(sid)
        if (resp?.code == 0) {
            // Replaced as a whole rather than appended, so each poll shows exactly what the server
            // returned.
            _messages.value = resp.data?.messages.orEmpty()
            resp.data?.session?.let { mergeSession(it) }
        }
    }

    /**
     * Only replaces an entry that is already listed; a session with an id not in the list is not
     * added.
     */
    private fun mergeSession(next: SiteChatSession) {
        // The list is sorted again after the replacement, because the updated session's fields may
        // change its place.
        _sessions.value = _sessions.value
            .map { if (it.id == next.id) next else it }
            .sortedWith(UpdatedAtDescendingComparator())
    }

    /**
     * Called at init and after saveAddress. A blank address falls back to the default, and the
     * stored token is attached to the new client.
     */
    private fun rebuildClient() {
        val base = serverAddress.value.ifBlank { AppConfig.DEFAULT_SERVER }
        client = RemoteClient(base).also { it.setAuthToken(prefs.getString("auth_token", null)) }
    }

    /**
     * The guard stops a second login from starting duplicate loops while the first pair is still
     * running.
     */
    private fun startPolling() {
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            // Child coroutine, so it runs in parallel with the message loop below and is cancelled
            // along with pollJob.
            launch {
                while (true) {
                    refreshSessions(false)
                    delay(AppConfig.SESSION_POLL_MS)
                }
            }
            // Each loop waits its own delay, so sessions and messages refresh on separate
            // schedules.
            while (true) {
                refreshMessages()
                delay(AppConfig.MESSAGE_POLL_MS)
            }
        }
    }

    /**
     * Cancels the polling before the rest of the view model is torn down.
     */
    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }
}
