/*
 * Wraps a JSON-over-HTTP API for site members and chat agents: each public suspend method moves to
 * the IO dispatcher and hands an endpoint path, a request object and a Gson result type to one of
 * two blocking helpers. `request` posts the payload as JSON, while `multipartRequest` posts form
 * fields plus a single file. Both attach a bearer token only when asked, parse the response body
 * whatever the status code, and record the exchange in `lastTrace`. Any thrown exception is logged
 * and turned into a null result, so callers see null for transport, URL or parse failures.
 */
package com.dradatro.sitebridge.api

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dradatro.sitebridge.model.AgentLoginData
import com.dradatro.sitebridge.model.AgentLoginRequest
import com.dradatro.sitebridge.model.AgentReplyRequest
import com.dradatro.sitebridge.model.ApiResponse
import com.dradatro.sitebridge.model.SessionListData
import com.dradatro.sitebridge.model.SessionListRequest
import com.dradatro.sitebridge.model.SessionMessageData
import com.dradatro.sitebridge.model.SessionMessagesRequest
import com.dradatro.sitebridge.model.SiteBalanceData
import com.dradatro.sitebridge.model.SiteKnowledgeActionRequest
import com.dradatro.sitebridge.model.SiteKnowledgeData
import com.dradatro.sitebridge.model.SiteLinkData
import com.dradatro.sitebridge.model.SiteLinkDeleteRequest
import com.dradatro.sitebridge.model.SiteLinkSaveRequest
import com.dradatro.sitebridge.model.SiteMemberSessionData
import com.dradatro.sitebridge.model.SiteMemberSessionRequest
import com.dradatro.sitebridge.model.SiteProfileSaveData
import com.dradatro.sitebridge.model.SiteProfileSaveRequest
import com.dradatro.sitebridge.model.SiteRedeemRequest
import com.dradatro.sitebridge.model.SiteRegisterRequest
import com.dradatro.sitebridge.model.SiteTouchData
import com.dradatro.sitebridge.model.SiteTouchDeleteRequest
import com.dradatro.sitebridge.model.SiteTouchSaveRequest
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RemoteClient(baseUrl: String) {
    private val gson = Gson()
    private val serverBaseUrl = normalizeBaseUrl(baseUrl)
    private val apiBaseUrl = "$serverBaseUrl/api"
    /**
     * Connect attempts give up after 5 seconds and reads after 15; a timeout surfaces as an
     * exception that the helpers turn into a null result.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Shared by every call made with authorized = true and read when each request is built; it
     * stays null until setAuthToken is called, and login and register never send it.
     */
    private var authToken: String? = null

    fun setAuthToken(token: String?) {
        authToken = token
    }

    @Volatile
    var lastTrace: RequestTrace? = null
        private set

    private fun normalizeBaseUrl(baseUrl: String): String {
        val trimmed = baseUrl.trim().removeSuffix("/")
        return when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            // A blank input yields "", leaving apiBaseUrl as "/api"; OkHttp rejects that relative
            // URL when the request is built, and the helpers then return null.
            trimmed.isBlank() -> ""
            else -> "http://$trimmed"
        }
    }

    /**
     * Adds "Authorization: Bearer <token>" only for a non-null, non-blank token; otherwise the
     * builder is returned unchanged and the request goes out without credentials.
     */
    private fun authorized(builder: Request.Builder): Request.Builder {
        authToken?.takeIf { it.isNotBlank() }?.let { token ->
            builder.addHeader("Authorization", "Bearer $token")
        }
        return builder
    }

    /**
     * Sent without the Authorization header; a null result means the call threw, while a server
     * rejection still comes back as a parsed ApiResponse.
     */
    suspend fun login(account: String, password: String): ApiResponse<AgentLoginData>? = withContext(Dispatchers.IO) {
        request(
            "/site/member/login",
            AgentLoginRequest(account = account, password = password),
            typeToken = object : TypeToken<ApiResponse<AgentLoginData>>() {}.type
        )
    }

    suspend fun register(username: String, email: String, password: String): ApiResponse<AgentLoginData>? =
        withContext(Dispatchers.IO) {
            request(
                "/site/member/register",
                SiteRegisterRequest(username = username, email = email, password = password),
                typeToken = object : TypeToken<ApiResponse<AgentLoginData>>() {}.type
            )
        }

    suspend fun siteMemberSession(username: String): ApiResponse<SiteMemberSessionData>? = withContext(Dispatchers.IO) {
        request(
            "/site/member/session",
            SiteMemberSessionRequest(username),
            authorized = true,
            typeToken = object : TypeToken<ApiResponse<SiteMemberSessionData>>() {}.type
        )
    }

    /**
     * The empty map is serialised as "{}", so the endpoint receives an empty JSON object rather
     * than an empty body.
     */
    suspend fun balance(): ApiResponse<SiteBalanceData>? = withContext(Dispatchers.IO) {
        request(
            "/site/member/balance",
            emptyMap<String, String>(),
            authorized = true,
            typeToken = object : TypeToken<ApiResponse<SiteBalanceData>>() {}.type
        )
    }

    suspend fun redeem(code: String): ApiResponse<SiteBalanceData>? = withContext(Dispatchers.IO) {
        request(
            "/site/member/redeem",
            SiteRedeemRequest(code),
            authorized = true,
            typeToken = object : TypeToken<ApiResponse<SiteBalanceData>>() {}.type
        )
    }

    suspend fun saveProfile(
        username: String,
        name: String,
        email: String,
        mobile: String
    ): ApiResponse<SiteProfileSaveData>? = withContext(Dispatchers.IO) {
        request(
            "/site/member/profile/save",
            SiteProfileSaveRequest(username = username, name = name, email = email, mobile = mobile),
            authorized = true,
            typeToken = object : TypeToken<ApiResponse<SiteProfileSaveData>>() {}.type
        )
    }

    /**
     * The caller-built request object is posted exactly as given, with no field adjusted here.
     */
    suspend fun saveLink(request: SiteLinkSaveRequest): ApiResponse<SiteLinkData>? = withContext(Dispatchers.IO) {
        request(
            "/site/member/link/save",
            request,
            authorized = true,
            typeToken = object : TypeToken<ApiResponse<SiteLinkData>>() {}.type
        )
    }

    suspend fun deleteLink(username: String, id: String): ApiResponse<SiteLinkData>? = withContext(Dispatchers.IO) {
        request(
            "/site/member/link/delete",
            SiteLinkDeleteRequest(username = username, id = id),
            authorized = true,
            typeToken = object : TypeToken<ApiResponse<SiteLinkData>>() {}.type
        )
    }

    suspend fun saveTouch(request: SiteTouchSaveRequest): ApiResponse<SiteTouchData>? = withContext(Dispatchers.IO) {
        request(
            "/site/member/touch/save",
            request,
            authorized = true,
            typeToken = object : TypeToken<ApiResponse<SiteTouchData>>() {}.type
        )
    }

    suspend fun deleteTouch(username: String, id: String): ApiResponse<SiteTouchData>? = withContext(Dispatchers.IO) {
        request(
            "/site/member/touch/delete",
            SiteTouchDeleteRequest(username = username, id = id),
            authorized = true,
            typeToken = object : TypeToken<ApiResponse<SiteTouchData>>() {}.type
        )
    }

    suspend fun generateLinkKnowledge(username: String, id: String): ApiResponse<SiteKnowledgeData>? = withContext(Dispatchers.IO) {
        request(
            "/site/member/knowledge/generate/link",
            SiteKnowledgeActionRequest(username = username, id = id),
            authorized = true,
            typeToken = object : TypeToken<ApiResponse<SiteKnowledgeData>>() {}.type
        )
    }

    suspend fun generateTouchKnowledge(username: String, id: String): ApiResponse<SiteKnowledgeData>? = withContext(Dispatchers.IO) {
        request(
            "/site/member/knowledge/generate/touch",
            SiteKnowledgeActionRequest(username = username, id = id),
            authorized = true,
            typeToken = object : TypeToken<ApiResponse<SiteKnowledgeData>>() {}.type
        )
    }

    suspend fun deleteKnowledge(username: String, id: String): ApiResponse<SiteKnowledgeData>? = withContext(Dispatchers.IO) {
        request(
            "/site/member/knowledge/delete",
            SiteKnowledgeActionRequest(username = username, id = id),
            authorized = true,
            typeToken = object : TypeToken<ApiResponse<SiteKnowledgeData>>() {}.type
        )
    }

    /**
     * Goes through multipartRequest, so the username is sent as a form field next to the file
     * rather than inside a JSON body.
     */
    suspend fun uploadKnowledgeDocument(
        username: String,
        fileName: String,
        contentType: String,
        bytes: ByteArray
    ): ApiResponse<SiteKnowledgeData>? = withContext(Dispatchers.IO) {
        multipartRequest(
            "/site/member/knowledge/upload",
            mapOf("username" to username),
            fileName,
            contentType,
            bytes,
            authorized = true,
            typeToken = object : TypeToken<ApiResponse<SiteKnowledgeData>>() {}.type
        )
    }

    /**
     * The keyword is trimmed first, so "  abc " is sent as "abc"; the default "" is sent as an
     * empty keyword.
     */
    suspend fun listSessions(keyword: String = ""): ApiResponse<SessionListData>? = withContext(Dispatchers.IO) {
        request(
            "/site/chat/agent/session/list",
            SessionListRequest(keyword = keyword.trim()),
            authorized = true,
            typeToken = object : TypeToken<ApiResponse<SessionListData>>() {}.type
        )
    }

    suspend fun listMessages(sessionId: String): ApiResponse<SessionMessageData>? = withContext(Dispatchers.IO) {
        request(
            "/site/chat/agent/message/list",
            SessionMessagesRequest(sessionId),
            authorized = true,
            typeToken = object : TypeToken<ApiResponse<SessionMessageData>>() {}.type
        )
    }

    suspend fun reply(sessionId: String, content: String): ApiResponse<SessionMessageData>? = withContext(Dispatchers.IO) {
        request(
            "/site/chat/agent/reply",
            AgentReplyRequest(session_id = sessionId, content = content),
            authorized = true,
            typeToken = object : TypeToken<ApiResponse<SessionMessageData>>() {}.type
        )
    }

    /**
     * T is never checked against typeToken: the caller's declared return type fixes T, and Gson
     * builds whatever typeToken describes, so both must name the same ApiResponse type.
     */
    private fun <T> request(
        path: String,
        payload: Any,
        authorized: Boolean = false,
        typeToken: Type
    ): T? {
        val url = "$apiBaseUrl$path"
        // Computed before the try block so the masked JSON is available to both the success and
        // the failure trace.
        val sanitizedRequest = sanitizePayload(payload)
        return try {
            // The body sent over the wire is the full payload; masking applies only to the trace
            // copy.
            val body = gson.toJson(payload).toRequestBody(JSON_TYPE)
            val request = Request.Builder()
                .url(url)
                .post(body)
                .apply {
                    if (authorized) {
                        authorized(this)
                    }
                }
                .build()
            // `execute` blocks the current thread, which is why every caller wraps this in
            // withContext(Dispatchers.IO); `use` closes the response once the body has been read.
            httpClient.newCall(request).execute().use { response ->
                val responseText = response.body?.string().orEmpty()
                lastTrace = RequestTrace(
                    url = url,
                    requestJson = sanitizedRequest,
                    statusCode = response.code,
                    responseJson = responseText
                )
                // A non-2xx status is only logged; the body is still parsed below, so error
                // payloads from the server reach the caller as an ApiResponse.
                if (!response.isSuccessful) {
                    Log.e(TAG, "request failed path=$path code=${response.code} body=$responseText")
                }
                // Gson returns null for an empty body and throws on malformed JSON; the throw is
                // caught below, so both cases end as a null result.
                gson.fromJson(responseText, typeToken)
            }
        } catch (error: Exception) {
            // Covers bad URLs, network errors, timeouts and parse errors alike; the full stack
            // trace is kept as text in the trace.
            lastTrace = RequestTrace(
                url = url,
                requestJson = sanitizedRequest,
                errorMessage = error.stackTraceToString()
            )
            Log.e(TAG, "request failed path=$path", error)
            null
        }
    }

    /**
     * Mirrors request, but builds a multipart/form-data body and records a short text summary in
     * the trace instead of JSON.
     */
    private fun <T> multipartRequest(
        path: String,
        parts: Map<String, String>,
        fileName: String,
        contentType: String,
        bytes: ByteArray,
        authorized: Boolean = false,
        typeToken: Type
    ): T? {
        val url = "$apiBaseUrl$path"
        return try {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            // Each map entry becomes a plain text form field, added in the map's iteration order
            // before the file.
            parts.forEach { (key, value) -> builder.addFormDataPart(key, value) }
            // The file is always sent under the field name "file"; a content type that OkHttp
            // cannot parse, such as "", falls back to application/octet-stream.
            builder.addFormDataPart(
                "file",
                fileName,
                bytes.toRequestBody(contentType.toMediaTypeOrNull() ?: "application/octet-stream".toMediaType())
            )
            val request = Request.Builder()
                .url(url)
                .post(builder.build())
                .apply {
                    if (authorized) {
                        authorized(this)
                    }
                }
                .build()
            httpClient.newCall(request).execute().use { response ->
                val responseText = response.body?.string().orEmpty()
                // The trace holds only the file name and the form fields, never the file bytes.
                lastTrace = RequestTrace(
                    url = url,
                    requestJson = "multipart(file=$fileName, parts=${gson.toJson(parts)})",
                    statusCode = response.code,
                    responseJson = responseText
                )
                if (!response.isSuccessful) {
                    Log.e(TAG, "multipart request failed path=$path code=${response.code} body=$responseText")
                }
                gson.fromJson(responseText, typeToken)
            }
        } catch (error: Exception) {
            lastTrace = RequestTrace(
                url = url,
                requestJson = "multipart(file=$fileName, parts=${gson.toJson(parts)})",
                errorMessage = error.stackTraceToString()
            )
            Log.e(TAG, "multipart request failed path=$path", error)
            null
        }
    }

    // Masks passwords before the payload is kept in the request trace.
    private fun sanitizePayload(payload: Any): String {
        // Only these two request types are masked, through `copy`, so the caller's object keeps
        // its real password; every other payload is traced exactly as serialised.
        return if (payload is AgentLoginRequest) {
            gson.toJson(payload.copy(password = "***"))
        } else if (payload is SiteRegisterRequest) {
            gson.toJson(payload.copy(password = "***"))
        } else {
            gson.toJson(payload)
        }
    }

    companion object {
        private const val TAG = "RemoteClient"
        /**
         * Media type for every JSON request body built in request.
         */
        private val JSON_TYPE = "application/json".toMediaType()
    }
}
