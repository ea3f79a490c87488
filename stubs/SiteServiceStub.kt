// Stand-in of the site service that the app talks to (api/RemoteClient.kt): a small working HTTP
// JSON server kept in memory, for tests and tries on this machine. It is not the real service.
// Start it alone with: mvn -B -ntp test-compile exec:java -Dexec.classpathScope=test
//   -Dexec.mainClass=com.dradatro.sitebridge.stubs.SiteServiceStubKt -Dexec.args="PORT [CODE=AMOUNT ...]"
// Without codes in the arguments, the redeem codes come from stubs/redeem-codes.txt.
package com.dradatro.sitebridge.stubs

import com.dradatro.sitebridge.model.AgentLoginData
import com.dradatro.sitebridge.model.AgentMember
import com.dradatro.sitebridge.model.ApiResponse
import com.dradatro.sitebridge.model.GatewayBalance
import com.dradatro.sitebridge.model.SessionListData
import com.dradatro.sitebridge.model.SessionMessageData
import com.dradatro.sitebridge.model.SiteBalanceData
import com.dradatro.sitebridge.model.SiteChannelOption
import com.dradatro.sitebridge.model.SiteChatMessage
import com.dradatro.sitebridge.model.SiteChatSession
import com.dradatro.sitebridge.model.SiteKnowledge
import com.dradatro.sitebridge.model.SiteKnowledgeData
import com.dradatro.sitebridge.model.SiteLink
import com.dradatro.sitebridge.model.SiteLinkData
import com.dradatro.sitebridge.model.SiteMemberSessionData
import com.dradatro.sitebridge.model.SiteProfileSaveData
import com.dradatro.sitebridge.model.SiteTouch
import com.dradatro.sitebridge.model.SiteTouchData
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

class StubError(val status: Int, message: String) : Exception(message)

class SiteServiceStub(redeemCodes: Map<String, Long>) {
    private class Member(
        var info: AgentMember,
        val password: String,
        var balance: GatewayBalance = GatewayBalance(),
        val links: MutableList<SiteLink> = mutableListOf(),
        val touches: MutableList<SiteTouch> = mutableListOf(),
        val knowledge: MutableList<SiteKnowledge> = mutableListOf(),
        val knowledgeSources: MutableMap<String, String> = mutableMapOf(),
        val files: MutableMap<String, Pair<String, ByteArray>> = mutableMapOf(),
    )

    private val gson = Gson()
    private val members = mutableListOf<Member>()
    private val tokens = mutableMapOf<String, Member>()
    private val unusedCodes = redeemCodes.toMutableMap()
    private val sessions = mutableListOf<SiteChatSession>()
    private val messages = mutableMapOf<String, MutableList<SiteChatMessage>>()
    private var lastId = 0
    private var lastStamp = LocalDateTime.MIN
    private val usedCodes = mutableSetOf<String>()
    private var server: HttpServer? = null

    /** How many requests it has answered, for tests that check what the app sends. */
    @Volatile
    var requestsServed = 0
        private set

    val linkChannels = listOf(
        SiteChannelOption("web", "web", "Website", kind = "link", crawl = true),
        SiteChannelOption("shop", "shop", "Shop", kind = "link", crawl = true),
        SiteChannelOption("video", "video", "Video", kind = "link"),
    )
    val touchChannels = listOf(
        SiteChannelOption("phone", "phone", "Phone", kind = "touch", action = "tel:"),
        SiteChannelOption("email", "email", "Email", kind = "touch", action = "mailto:"),
        SiteChannelOption("wechat", "wechat", "WeChat", kind = "touch"),
    )

    /** Starts on 127.0.0.1 at port (0 picks a free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
    }

    private fun nextId(prefix: String) = "$prefix${++lastId}"

    /** Strictly increasing, lexically sortable timestamps. */
    private fun stamp(): String {
        val now = LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS)
        lastStamp = if (now > lastStamp) now else lastStamp.plusNanos(1_000_000)
        return lastStamp.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))
    }

    private fun handle(exchange: HttpExchange) {
        requestsServed++
        val path = exchange.requestURI.path
        val base = "http://" + exchange.requestHeaders.getFirst("Host")
        val reply: Pair<Int, Any?> = try {
            synchronized(this) {
                when {
                    path.startsWith("/qr/") -> return sendBytes(exchange, "image/png", qrPng(base + "/site/" + path.removePrefix("/qr/").removeSuffix(".png")))
                    path.startsWith("/files/") -> return storedFile(exchange, path.removePrefix("/files/").substringBefore('/'))
                    path.startsWith("/site/") -> return sendBytes(exchange, "text/html; charset=utf-8", publicPage(path.removePrefix("/site/")))
                    exchange.requestMethod != "POST" -> throw StubError(405, "POST only")
                    path == "/api/site/member/knowledge/upload" -> 200 to upload(exchange)
                    else -> {
                        val text = exchange.requestBody.readBytes().decodeToString()
                        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
                        200 to route(path, body, exchange, base)
                    }
                }
            }
        } catch (e: StubError) {
            e.status to ApiResponse<Any>(code = e.status, message = e.message)
        } catch (e: Exception) {
            400 to ApiResponse<Any>(code = 400, message = "Bad request: ${e.message}")
        }
        val json = if (reply.second is ApiResponse<*>) reply.second else ApiResponse(code = 0, data = reply.second)
        sendBytes(exchange, "application/json; charset=utf-8", gson.toJson(json).toByteArray(), reply.first)
    }

    private fun sendBytes(exchange: HttpExchange, type: String, bytes: ByteArray, status: Int = 200) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()

    private fun route(path: String, body: JsonObject, exchange: HttpExchange, base: String): Any? = when (path) {
        "/api/site/member/register" -> register(body, base)
        "/api/site/member/login" -> login(body, base)
        "/api/site/chat/visitor/send" -> visitorSend(body)
        else -> {
            val member = signedInMember(exchange)
            if (body.has("username") && body.str("username") != member.info.username) throw StubError(403, "Not your site")
            memberRoute(path, body, member, base)
        }
    }

    private fun memberRoute(path: String, body: JsonObject, member: Member, base: String): Any? = when (path) {
        "/api/site/member/session" -> SiteMemberSessionData(
            authenticated = true,
            is_owner = true,
            member = withUrls(member.info, base),
            balance = member.balance,
            links = member.links,
            touches = member.touches,
            knowledge = member.knowledge,
            link_channels = linkChannels,
            touch_channels = touchChannels,
        )
        "/api/site/member/balance" -> SiteBalanceData(member.balance)
        "/api/site/member/redeem" -> {
            val code = body.str("code")
            if (code in usedCodes) throw StubError(400, "Redeem code already used: $code")
            val amount = unusedCodes.remove(code) ?: throw StubError(400, "Unknown redeem code: $code")
            usedCodes += code
            member.balance = member.balance.copy(
                balance = member.balance.balance + amount,
                total_recharge = member.balance.total_recharge + amount,
            )
            SiteBalanceData(member.balance)
        }
        "/api/site/member/profile/save" -> {
            val email = body.str("email")
            if (body.str("name").isBlank()) throw StubError(400, "Name is required")
            if (!email.contains('@')) throw StubError(400, "Email is not valid")
            if (members.any { it !== member && it.info.email.equals(email, ignoreCase = true) }) throw StubError(400, "Email is taken")
            member.info = member.info.copy(name = body.str("name"), email = email, mobile = body.str("mobile"))
            SiteProfileSaveData(withUrls(member.info, base))
        }
        "/api/site/member/link/save" -> {
            val channel = checkChannel(body.str("channel_id"), linkChannels)
            if (body.str("title").isBlank() || body.str("url").isBlank()) throw StubError(400, "Title and URL are required")
            val link = SiteLink(body.str("id").ifBlank { nextId("L") }, channel, body.str("title"), body.str("url"), body.str("summary"), body.get("sort")?.asLong ?: 0)
            save(member.links, link.id, link) { it.id }
            member.links.sortBy { it.sort }
            SiteLinkData(member.links, linkChannels)
        }
        "/api/site/member/link/delete" -> {
            remove(member.links, body.str("id")) { it.id }
            SiteLinkData(member.links, linkChannels)
        }
        "/api/site/member/touch/save" -> {
            val channel = checkChannel(body.str("channel_id"), touchChannels)
            if (body.str("title").isBlank() || body.str("value").isBlank()) throw StubError(400, "Title and value are required")
            val action = touchChannels.firstOrNull { it.id == channel }?.action?.let { it + body.str("value") }
            val touch = SiteTouch(body.str("id").ifBlank { nextId("T") }, channel, body.str("title"), body.str("value"), action, body.get("sort")?.asLong ?: 0)
            save(member.touches, touch.id, touch) { it.id }
            member.touches.sortBy { it.sort }
            SiteTouchData(member.touches, touchChannels)
        }
        "/api/site/member/touch/delete" -> {
            remove(member.touches, body.str("id")) { it.id }
            SiteTouchData(member.touches, touchChannels)
        }
        "/api/site/member/knowledge/generate/link" -> {
            val link = member.links.firstOrNull { it.id == body.str("id") } ?: throw StubError(404, "No such link")
            addKnowledge(member, "link:${link.id}", SiteKnowledge(channel_id = link.channel_id, title = link.title, source_url = link.url, source_kind = "link"))
        }
        "/api/site/member/knowledge/generate/touch" -> {
            val touch = member.touches.firstOrNull { it.id == body.str("id") } ?: throw StubError(404, "No such contact")
            addKnowledge(member, "touch:${touch.id}", SiteKnowledge(channel_id = touch.channel_id, title = touch.title, source_value = touch.value, source_kind = "touch"))
        }
        "/api/site/member/knowledge/delete" -> {
            val id = body.str("id")
            remove(member.knowledge, id) { it.id }
            member.files.remove(id)
            member.knowledgeSources.values.remove(id)
            SiteKnowledgeData(member.knowledge)
        }
        "/api/site/chat/agent/session/list" -> {
            val keyword = body.str("keyword").lowercase()
            val list = sessions
                .filter { it.agent_member_id == member.info.id }
                .filter { keyword.isBlank() || listOfNotNull(it.visitor_name, it.page_path).any { text -> text.lowercase().contains(keyword) } }
                .sortedByDescending { it.updated_at }
            val page = body.get("page")?.asInt ?: 1
            val size = body.get("page_size")?.asInt ?: 50
            SessionListData(list.drop((page - 1) * size).take(size), list.size.toLong(), page, size)
        }
        "/api/site/chat/agent/message/list" -> {
            val session = ownSession(member, body.str("session_id"))
            SessionMessageData(update(session.copy(unread_agent_count = 0)), messages[session.id].orEmpty())
        }
        "/api/site/chat/agent/reply" -> {
            val session = ownSession(member, body.str("session_id"))
            val content = body.str("content").ifBlank { throw StubError(400, "Reply is empty") }
            val message = addMessage(session, "agent", member.info.name ?: member.info.username, content)
            val next = session.copy(
                agent_name = member.info.name,
                last_message = content,
                last_message_at = message.created_at,
                updated_at = message.created_at,
                unread_visitor_count = session.unread_visitor_count + 1,
            )
            SessionMessageData(update(next), messages[session.id].orEmpty())
        }
        else -> throw StubError(404, "No such path: $path")
    }

    /** The member whose Bearer token the request carries; paths the app sends as authorized need one. */
    private fun signedInMember(exchange: HttpExchange): Member =
        tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: throw StubError(401, "Not signed in")

    private fun register(body: JsonObject, base: String): AgentLoginData {
        val username = body.str("username")
        val email = body.str("email")
        if (username.isBlank() || body.str("password").isBlank()) throw StubError(400, "Username and password are required")
        if (members.any { it.info.username.equals(username, ignoreCase = true) }) throw StubError(400, "Username is taken")
        if (email.isNotBlank() && members.any { it.info.email.equals(email, ignoreCase = true) }) throw StubError(400, "Email is taken")
        val member = Member(AgentMember(nextId("M"), username, username, email, ""), body.str("password"))
        members += member
        return signIn(member, base)
    }

    private fun login(body: JsonObject, base: String): AgentLoginData {
        val account = body.str("account")
        val member = members.firstOrNull {
            it.info.username.equals(account, ignoreCase = true) || it.info.email.equals(account, ignoreCase = true)
        }
        if (member == null || member.password != body.str("password")) throw StubError(400, "Wrong account or password")
        return signIn(member, base)
    }

    private fun signIn(member: Member, base: String): AgentLoginData {
        val token = UUID.randomUUID().toString()
        tokens[token] = member
        return AgentLoginData(token, withUrls(member.info, base))
    }

    private fun withUrls(info: AgentMember, base: String) =
        info.copy(public_url = "$base/site/${info.username}", qr_url = "$base/qr/${info.username}.png")

    private fun checkChannel(id: String, channels: List<SiteChannelOption>): String? {
        if (id.isNotBlank() && channels.none { it.id == id }) throw StubError(400, "Unknown channel: $id")
        return id.ifBlank { null }
    }

    private fun <T> save(list: MutableList<T>, id: String?, item: T, idOf: (T) -> String?) {
        val index = list.indexOfFirst { idOf(it) == id }
        if (index >= 0) list[index] = item else list += item
    }

    private fun <T> remove(list: MutableList<T>, id: String, idOf: (T) -> String?) {
        if (!list.removeAll { idOf(it) == id }) throw StubError(404, "Nothing to delete with id $id")
    }

    /** One knowledge entry per source: generating again refreshes it. */
    private fun addKnowledge(member: Member, source: String, entry: SiteKnowledge): SiteKnowledgeData {
        val id = member.knowledgeSources.getOrPut(source) { nextId("K") }
        val now = stamp()
        save(member.knowledge, id, entry.copy(id = id, vector_status_id = "ready", synced_at = now, updated_at = now)) { it.id }
        return SiteKnowledgeData(member.knowledge)
    }

    private fun upload(exchange: HttpExchange): SiteKnowledgeData {
        val member = signedInMember(exchange)
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.ifBlank { null } ?: throw StubError(400, "Multipart body expected")
        val parts = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1).split("--$boundary")
            .filter { it.contains("\r\n\r\n") }
            .associate { part ->
                val head = part.substringBefore("\r\n\r\n")
                val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
                val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                val type = Regex("Content-Type: *(\\S+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1) ?: "text/plain"
                name to Triple(fileName, type, part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
            }
        if (parts["username"]?.third?.decodeToString() != member.info.username) throw StubError(403, "Not your site")
        val (fileName, type, bytes) = parts["file"] ?: throw StubError(400, "No file")
        if (fileName.isNullOrBlank()) throw StubError(400, "No file name")
        val id = nextId("K")
        member.files[id] = type to bytes
        val now = stamp()
        member.knowledge += SiteKnowledge(
            id = id, title = fileName, vector_status_id = "ready", synced_at = now, updated_at = now,
            source_kind = "file", file_path = "/files/$id/$fileName", original_name = fileName,
        )
        return SiteKnowledgeData(member.knowledge)
    }

    /** An uploaded document as it was stored, under its knowledge entry's file_path. */
    private fun storedFile(exchange: HttpExchange, id: String) {
        val (type, bytes) = members.firstNotNullOfOrNull { it.files[id] } ?: throw StubError(404, "No such file")
        sendBytes(exchange, type, bytes)
    }

    private fun ownSession(member: Member, id: String) =
        sessions.firstOrNull { it.id == id && it.agent_member_id == member.info.id } ?: throw StubError(404, "No such session")

    private fun update(session: SiteChatSession): SiteChatSession {
        sessions.replaceAll { if (it.id == session.id) session else it }
        return session
    }

    private fun addMessage(session: SiteChatSession, sender: String, name: String?, content: String): SiteChatMessage {
        val message = SiteChatMessage(nextId("C"), session.id, session.lang_id, sender, name, content, stamp())
        messages.getOrPut(session.id) { mutableListOf() } += message
        return message
    }

    /** What the site's visitor widget sends: a visitor's message to the site of member username. */
    private fun visitorSend(body: JsonObject): SessionMessageData {
        val member = members.firstOrNull { it.info.username == body.str("username") } ?: throw StubError(404, "No such site")
        val content = body.str("content").ifBlank { throw StubError(400, "Message is empty") }
        val token = body.str("visitor_token").ifBlank { UUID.randomUUID().toString() }
        val session = sessions.firstOrNull { it.visitor_token == token && it.agent_member_id == member.info.id }
            ?: SiteChatSession(nextId("S"), "en", token, body.str("visitor_name").ifBlank { "Visitor" }, "open", agent_member_id = member.info.id, created_at = stamp())
                .also { sessions += it }
        val message = addMessage(session, "visitor", session.visitor_name, content)
        val next = session.copy(
            page_path = body.str("page_path").ifBlank { session.page_path },
            last_message = content,
            last_message_at = message.created_at,
            updated_at = message.created_at,
            unread_agent_count = session.unread_agent_count + 1,
        )
        return SessionMessageData(update(next), messages[session.id].orEmpty())
    }

    private fun qrPng(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        MatrixToImageWriter.writeToStream(QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256), "PNG", out)
        return out.toByteArray()
    }

    private fun publicPage(username: String): ByteArray {
        val member = members.firstOrNull { it.info.username == username } ?: throw StubError(404, "No such site")
        val links = member.links.joinToString("") { "<li><a href=\"${it.url}\">${it.title}</a></li>" }
        return "<html><body><h1>${member.info.name}</h1><ul>$links</ul></body></html>".toByteArray()
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8080
    val codeArgs = args.drop(1).ifEmpty { File("stubs/redeem-codes.txt").readLines() }
    val codes = codeArgs.filter { it.contains('=') }.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim().toLong() }
    println("Site service stand-in on " + SiteServiceStub(codes).start(port) + " with ${codes.size} redeem codes")
}
