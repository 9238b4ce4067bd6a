// Stand-in replacement for the app's API server: the endpoints the app calls (see the request
// classes in app/network/request), doing the real work on an in-memory store. Content comes from
// the small data files /stubs/server/content.json and /stubs/server/bible.json; media URLs point at
// /media/..., which answers with a tiny placeholder (an image of one colour chosen by its path).
// Nothing is really mailed: the tokens go to `outbox`. Payments are refused unless a test sets
// `acceptPayments`.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.TreeSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

private typealias Form = Map<String, String>

class ApiServer {

    data class Inquiry(val userId: String, val name: String, val email: String, val phone: String, val message: String)
    data class Payment(val amountDebit: String, val paymentNonce: String)

    /** Lower-cased e-mail -> the latest token "mailed" to it (sign-up, resend_token, forgot_password). */
    val outbox: MutableMap<String, String> = ConcurrentHashMap()

    /** Every contact_inquiry received. */
    val inquiries: MutableList<Inquiry> = CopyOnWriteArrayList()

    /** our_payment_api_name answers unpaid (status 0) until a test sets this. */
    @Volatile
    var acceptPayments = false

    /** The payments accepted while acceptPayments was set. */
    val payments: MutableList<Payment> = CopyOnWriteArrayList()

    /** A test's change to the replies of an endpoint, made before each is sent (endpoint, reply). */
    @Volatile
    var rewrite: ((String, JsonObject) -> Unit)? = null

    /** "Today" for devotional reads and streaks. */
    @Volatile
    var clock: Clock = Clock.systemDefaultZone()

    private var server: HttpServer? = null
    val port: Int get() = server?.address?.port ?: 0
    val baseUrl: String get() = "http://127.0.0.1:$port/api/"
    private val media: String get() = "http://127.0.0.1:$port/media/"

    fun start(port: Int = 0): ApiServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // ---- the store ----

    private class User(val id: String, var email: String) {
        var password: String? = null
        var firstName = ""
        var lastName = ""
        var verified = false
        var countryCode = ""
        var phone = ""
        var socialKey = ""
        var pushToken = ""
        var accessToken = ""
        val readDates = TreeSet<LocalDate>()
        val readDevotionals = mutableSetOf<String>()
        val readNotifications = mutableSetOf<String>()
        val settings = SETTING_KEYS.associateWith { "1" }.toMutableMap()
    }

    private class Bookmark(val id: String, val userId: String, val type: String, val uniqueId: String, val date: String)

    private class Note(val id: String, val userId: String, val createdAt: String) {
        var title = ""
        var description = ""
        var type = ""
        var color = ""
        var updatedAt = createdAt
    }

    private class Comment(
        val id: String, val type: String, val uniqueId: String, val parentId: String, val userId: String,
        var text: String, val createdAt: String,
    ) {
        var updatedAt = createdAt
        val likes = mutableSetOf<String>()
    }

    private val content: JsonObject = ApiServer::class.java.getResourceAsStream("/stubs/server/content.json")!!
        .reader().use { JsonParser.parseReader(it).asJsonObject }
    private val bible = Bible.load()
    private val users = LinkedHashMap<String, User>()
    private val bookmarks = mutableListOf<Bookmark>()
    private val notes = mutableListOf<Note>()
    private val comments = mutableListOf<Comment>()
    private var lastId = 100L

    private fun nextId() = (++lastId).toString()
    private fun now() = LocalDateTime.now(clock).format(DATE_TIME)
    private fun today() = LocalDate.now(clock)

    // ---- HTTP ----

    private val routes: Map<String, (Form) -> JsonObject> = mapOf(
        "sign_up" to ::signUp, "login" to ::login, "verify_email" to ::verifyEmail,
        "resend_token" to ::resendToken, "forgot_password" to ::forgotPassword,
        "reset_password" to ::resetPassword, "type_login" to ::typeLogin, "social_login" to ::socialLogin,
        "logout" to ::logout, "push_token" to ::pushToken, "update_profile" to ::updateProfile,
        "get_pwd_status" to ::passwordStatus, "change_pwd" to ::changePassword,
        "contact_inquiry" to ::contactInquiry,
        "daily_devotional_list" to ::devotionalList, "user_devotionals_read" to ::devotionalRead,
        "get_streaks" to ::streaks,
        "chapter_list" to { f -> list(CHAPTER, "chapterList", f) },
        "inductive_study_guide_list" to { f -> list(GUIDE, "inductiveStudyGuideList", f) },
        "wallpaper_list" to { f -> list(WALLPAPER, "wallpaperList", f) },
        "video_list" to { f -> list(VIDEO, "videoList", f) },
        "manage_bookmark" to ::manageBookmark, "bookmark_list" to ::bookmarkList,
        "note_list" to ::noteList, "manage_note" to ::manageNote,
        "get_comments" to ::getComments, "Get_comment_replies" to ::getReplies,
        "manage_comment" to ::manageComment, "Comment_like" to ::likeComment,
        "notification_listing" to ::notificationList, "user_notification_update" to ::notificationUpdate,
        "notification_setting_detail" to ::settingDetail, "notification_setting_update" to ::settingUpdate,
        "get_bible" to ::getBible, "get_chapter_info" to ::chapterInfo,
    )

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            when {
                path.startsWith("/media/") -> placeholder(exchange, path)
                path == "/api/api/" -> send(exchange, 200, bible.passage(parseForm(exchange.requestURI.rawQuery)["passage"]))
                path.startsWith("/api/") -> {
                    val name = path.removePrefix("/api/")
                    val reply = synchronized(this) {
                        if (name == "our_payment_api_name") payment(body) else routes[name]?.invoke(parseForm(body))
                    }
                    reply?.let { rewrite?.invoke(name, it) }
                    send(exchange, if (reply == null) 404 else 200, reply ?: fail("Unknown endpoint: $name"))
                }
                else -> send(exchange, 404, fail("Not found"))
            }
        } catch (e: Exception) {
            send(exchange, 500, fail("Server error: $e"))
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, code: Int, reply: JsonElement) {
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun placeholder(exchange: HttpExchange, path: String) {
        val image = path.substringAfterLast('.').lowercase() in setOf("png", "jpg", "jpeg", "gif", "webp")
        val bytes = if (image) png(path) else "placeholder".toByteArray()
        exchange.responseHeaders.set("Content-Type", if (image) "image/png" else "application/octet-stream")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun parseForm(text: String?): Form = text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val key = it.substringBefore('=')
        val value = if ('=' in it) it.substringAfter('=') else ""
        URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
    }

    // ---- replies ----

    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull.INSTANCE
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject().apply { value.forEach { (k, v) -> add(k.toString(), toJson(v)) } }
        is Iterable<*> -> JsonArray().apply { value.forEach { add(toJson(it)) } }
        else -> JsonPrimitive(value.toString())
    }

    private fun json(vararg pairs: Pair<String, Any?>) = toJson(mapOf(*pairs)) as JsonObject

    private fun ok(message: String, content: Any? = null, vararg top: Pair<String, Any?>): JsonObject =
        json("status" to 1, "message" to message, *top).apply { if (content != null) add("content", toJson(content)) }

    private fun fail(message: String, status: Int = 0) = json("status" to status, "message" to message)

    private fun noUser() = fail("User not found")

    private fun Form.s(key: String) = this[key].orEmpty()
    private fun Form.email() = s("email").trim().lowercase()
    private fun user(f: Form) = users[f.s("userId")]
    private fun byEmail(email: String) = if (email.isEmpty()) null else users.values.find { it.email == email }

    /** Paging by a cursor id: the first page for "0"/"", else the items after that id. */
    private fun <T> page(items: List<T>, cursor: String, id: (T) -> String): List<T> {
        if (cursor.isBlank() || cursor == "0") return items.take(LIMIT)
        val at = items.indexOfFirst { id(it) == cursor }
        // A cursor item that is gone (deleted note, bookmark or comment): these lists are newest
        // first, so what follows is what has a lower id.
        val rest = if (at >= 0) items.drop(at + 1) else items.filter { id(it).toLong() < (cursor.toLongOrNull() ?: 0) }
        return rest.take(LIMIT)
    }

    // ---- accounts ----

    private fun mail(email: String) {
        outbox[email] = (100000..999999).random().toString()
    }

    private fun newUser(email: String) = User(nextId(), email).also { users[it.id] = it }

    private fun session(u: User, f: Form): JsonObject {
        if (f.s("pushToken").isNotEmpty()) u.pushToken = f.s("pushToken")
        u.accessToken = UUID.randomUUID().toString()
        return profile(u)
    }

    private fun profile(u: User) = json(
        "userId" to u.id, "firstName" to u.firstName, "lastName" to u.lastName, "profilePhoto" to "",
        "accessToken" to u.accessToken, "email" to u.email, "countryCode" to u.countryCode,
        "contactNumber" to u.phone, "verificationStatus" to if (u.verified) "1" else "0",
    )

    private fun signUp(f: Form): JsonObject {
        val email = f.email()
        if (email.isEmpty() || f.s("password").isEmpty()) return fail("Email and password are required")
        if (byEmail(email) != null) return fail("This email is already registered")
        val u = newUser(email).apply {
            password = f.s("password")
            firstName = f.s("firstName")
            lastName = f.s("lastName")
        }
        mail(email)
        return ok("Registered. A verification token was sent to $email", session(u, f))
    }

    private fun login(f: Form): JsonObject {
        val u = byEmail(f.email())
        if (u?.password == null || u.password != f.s("password")) return fail("Invalid email or password")
        if (!u.verified) return fail("Please verify your email address first", 2)
        return ok("Login successful", session(u, f))
    }

    private fun verifyEmail(f: Form): JsonObject {
        val u = byEmail(f.email())
        if (u == null || outbox[u.email] != f.s("token").trim()) return fail("Invalid token")
        outbox.remove(u.email)
        u.verified = true
        return ok("Email verified", session(u, f))
    }

    private fun resendToken(f: Form): JsonObject {
        val u = byEmail(f.email()) ?: return fail("No account uses this email")
        if (u.verified) return fail("This email is already verified")
        mail(u.email)
        return ok("A new token was sent to ${u.email}")
    }

    /** 1 = reset token mailed, 0 = unknown e-mail, 2 = the account has no password (social/phone). */
    private fun forgotPassword(f: Form): JsonObject {
        val u = byEmail(f.email()) ?: return fail("No account uses this email")
        if (u.password == null) return fail("This account signs in without a password", 2)
        mail(u.email)
        return ok("A password reset token was sent to ${u.email}")
    }

    private fun resetPassword(f: Form): JsonObject {
        val u = byEmail(f.email())
        if (u == null || outbox[u.email] != f.s("token").trim()) return fail("Invalid token")
        if (f.s("password").isEmpty()) return fail("Password is required")
        outbox.remove(u.email)
        u.password = f.s("password")
        u.verified = true
        return ok("Your password was changed")
    }

    private fun typeLogin(f: Form): JsonObject {
        if (f.s("type") != "phone" || f.s("phoneOrEmail").isEmpty()) return fail("Phone number is required")
        // Kept without its "+", as the account screen shows it ("+" + code).
        val code = f.s("countryCode").removePrefix("+")
        val u = users.values.find { it.countryCode == code && it.phone == f.s("phoneOrEmail") }
            ?: newUser("").apply { countryCode = code; phone = f.s("phoneOrEmail"); verified = true }
        return ok("Login successful", session(u, f))
    }

    private fun socialLogin(f: Form): JsonObject {
        val key = f.s("key")
        val email = f.email()
        if (key.isEmpty() && email.isEmpty()) return fail("Account key is required")
        val u = users.values.find { key.isNotEmpty() && it.socialKey == key } ?: byEmail(email)
            ?: newUser(email).apply { verified = true }
        if (u.socialKey.isEmpty()) u.socialKey = key
        if (u.firstName.isEmpty()) u.firstName = f.s("firstName")
        if (u.lastName.isEmpty()) u.lastName = f.s("lastName")
        return ok("Login successful", session(u, f))
    }

    private fun logout(f: Form): JsonObject {
        user(f)?.accessToken = ""
        return ok("Logged out")
    }

    private fun pushToken(f: Form): JsonObject {
        val u = user(f) ?: return noUser()
        u.pushToken = f.s("pushToken")
        return ok("Push token saved")
    }

    private fun updateProfile(f: Form): JsonObject {
        val u = user(f) ?: return noUser()
        u.firstName = f.s("firstName")
        u.lastName = f.s("lastName")
        return ok("Profile updated", profile(u))
    }

    /** isNative 1 = the account has a password, so change_pwd checks the current one. */
    private fun passwordStatus(f: Form): JsonObject {
        val u = user(f) ?: return noUser()
        return ok("Success", null, "isNative" to if (u.password != null) 1 else 0)
    }

    private fun changePassword(f: Form): JsonObject {
        val u = user(f) ?: return noUser()
        if (f.s("newPassword").isEmpty()) return fail("New password is required")
        if (u.password != null && u.password != f.s("currentPassword")) return fail("Current password is wrong")
        u.password = f.s("newPassword")
        return ok("Password changed")
    }

    private fun contactInquiry(f: Form): JsonObject {
        inquiries += Inquiry(f.s("userId"), f.s("name"), f.s("email"), f.s("phone"), f.s("message"))
        return ok("Thank you, we received your message")
    }

    // ---- content ----

    private fun items(type: String): List<JsonObject> =
        if (type == BIBLE) emptyList() else content.getAsJsonArray(KINDS.getValue(type)).map { it.asJsonObject }

    /** One content item by type and id, for a bible chapter {title, bookId, chapterId, bookName}. */
    private fun item(type: String, uniqueId: String): JsonObject? {
        if (type != BIBLE) return items(type).find { it["id"].asString == uniqueId }
        val (book, chapter) = bible.chapter(uniqueId) ?: return null
        return json(
            "id" to uniqueId, "title" to "${book.title} $chapter", "bookId" to book.id.toString(),
            "chapterId" to chapter.toString(), "bookName" to book.title,
        )
    }

    private fun bookmarkOf(userId: String, type: String, uniqueId: String) =
        bookmarks.find { it.userId == userId && it.type == type && it.uniqueId == uniqueId }

    private fun totalComments(type: String, uniqueId: String) =
        comments.count { it.type == type && it.uniqueId == uniqueId && it.parentId == "0" }

    /** A copy of an item with the user's bookmark state and the fields its type adds. */
    private fun decorate(type: String, item: JsonObject, userId: String): JsonObject = item.deepCopy().apply {
        val id = item["id"].asString
        val bookmark = bookmarkOf(userId, type, id)
        addProperty("bookmark", bookmark != null)
        addProperty("bookmarkId", bookmark?.id ?: "0")
        when (type) {
            DEVOTIONAL -> {
                addProperty("totalComments", totalComments(DEVOTIONAL, id))
                addProperty("isRead", if (users[userId]?.readDevotionals?.contains(id) == true) "1" else "0")
            }
            CHAPTER -> add("overview_images", toJson(item.getAsJsonArray("overview_images").map {
                mapOf("thumb" to "${media}chapter/thumb/${it.asString}", "big" to "${media}chapter/big/${it.asString}")
            }))
        }
    }

    private fun paths(type: String): Array<Pair<String, Any?>> = when (type) {
        DEVOTIONAL -> arrayOf("thumbPath" to "${media}devotional/thumb/", "bigPath" to "${media}devotional/big/")
        GUIDE -> arrayOf("pdfPath" to "${media}guide/")
        WALLPAPER -> arrayOf("thumbPath" to "${media}wallpaper/thumb/", "bigPath" to "${media}wallpaper/big/")
        VIDEO -> arrayOf(
            "thumbPath" to "${media}video/thumb/", "bigPath" to "${media}video/big/", "videoPath" to "${media}video/file/",
        )
        else -> emptyArray()
    }

    private fun list(type: String, key: String, f: Form): JsonObject {
        val page = page(items(type), f.s("lastId")) { it["id"].asString }
        return ok("Success", json("limit" to LIMIT, *paths(type), key to page.map { decorate(type, it, f.s("userId")) }))
    }

    /** Paged by offset (the number of items the app already holds). */
    private fun devotionalList(f: Form): JsonObject {
        val offset = f.s("offset").toIntOrNull() ?: 0
        val page = items(DEVOTIONAL).drop(offset).take(LIMIT).map { decorate(DEVOTIONAL, it, f.s("userId")) }
        val unread = user(f)?.let { u -> notifications().count { it["id"].asString !in u.readNotifications } } ?: 0
        return ok("Success", json(
            "limit" to LIMIT, *paths(DEVOTIONAL), "unreadCounter" to unread, "dailyDevotionalList" to page,
        ))
    }

    private fun devotionalRead(f: Form): JsonObject {
        val u = user(f) ?: return noUser()
        val id = f.s("devotionalId")
        item(DEVOTIONAL, id) ?: return fail("Devotional not found")
        u.readDevotionals += id
        u.readDates += today()
        return ok("Devotional marked as read", json("status" to 1))
    }

    /**
     * From the days the user read a devotional: streak_counter = the number of days read, last_steak =
     * the run of consecutive days ending today (or yesterday, while it can still go on; else 0),
     * best_streak = the longest run, last_date = the latest day read, last_streak_date = the latest
     * run's first day, last_second_streak/last_second_streak_date = the run before it (length as
     * text, last day).
     */
    private fun streaks(f: Form): JsonObject {
        val u = user(f) ?: return noUser()
        val runs = mutableListOf<Pair<LocalDate, LocalDate>>()
        for (day in u.readDates) {
            if (runs.isNotEmpty() && runs.last().second.plusDays(1) == day) runs[runs.lastIndex] = runs.last().first to day
            else runs += day to day
        }
        fun length(run: Pair<LocalDate, LocalDate>) = ChronoUnit.DAYS.between(run.first, run.second).toInt() + 1
        val last = runs.lastOrNull()
        val previous = runs.getOrNull(runs.size - 2)
        val current = if (last != null && !last.second.isBefore(today().minusDays(1))) length(last) else 0
        return ok("Success", json(
            "last_date" to last?.second?.toString(), "streak_counter" to u.readDates.size,
            "best_streak" to (runs.maxOfOrNull { length(it) } ?: 0),
            "last_steak" to current, "last_streak_date" to last?.first?.toString(),
            "last_second_streak" to (previous?.let { length(it) } ?: 0).toString(),
            "last_second_streak_date" to previous?.second?.toString(),
        ))
    }

    // ---- bookmarks ----

    /** bookmarkId "0" (or empty) adds and answers the new top-level bookmarkId; any other removes it. */
    private fun manageBookmark(f: Form): JsonObject {
        val u = user(f) ?: return noUser()
        val type = f.s("bookmarkType")
        if (type !in KINDS && type != BIBLE) return fail("Unknown bookmark type")
        if (f.s("bookmarkId").let { it.isEmpty() || it == "0" }) {
            item(type, f.s("uniqueId")) ?: return fail("Item not found")
            val bookmark = bookmarkOf(u.id, type, f.s("uniqueId"))
                ?: Bookmark(nextId(), u.id, type, f.s("uniqueId"), now()).also { bookmarks += it }
            return ok("Bookmark added", null, "bookmarkId" to bookmark.id)
        }
        val bookmark = bookmarks.find { it.id == f.s("bookmarkId") && it.userId == u.id } ?: return fail("Bookmark not found")
        bookmarks.remove(bookmark)
        return ok("Bookmark removed")
    }

    private fun bookmarkList(f: Form): JsonObject {
        val u = user(f) ?: return noUser()
        val type = f.s("bookmarkType")
        val mine = bookmarks.filter { it.userId == u.id && it.type == type }.sortedByDescending { it.id.toLong() }
        val list = page(mine, f.s("lastId")) { it.id }.mapNotNull { b ->
            val item = item(type, b.uniqueId) ?: return@mapNotNull null
            decorate(type, item, u.id).apply {
                addProperty("id", b.id)
                addProperty("uniqueId", b.uniqueId)
                addProperty("type", type)
                addProperty("bookmarkStatus", "enable")
                addProperty("bookmarkDate", b.date)
            }
        }
        return ok("Success", json("limit" to LIMIT, *paths(type), "bookmarkList" to list))
    }

    // ---- notes ----

    private fun noteJson(n: Note) = json(
        "id" to n.id, "title" to n.title, "description" to n.description, "status" to "1", "type" to n.type,
        "color" to n.color, "createdAt" to n.createdAt, "date" to n.createdAt, "updatedAt" to n.updatedAt,
    )

    private fun noteList(f: Form): JsonObject {
        val u = user(f) ?: return noUser()
        val mine = notes.filter { it.userId == u.id }.sortedByDescending { it.id.toLong() }
        return ok("Success", json("limit" to LIMIT, "noteList" to page(mine, f.s("lastId")) { it.id }.map(::noteJson)))
    }

    private fun manageNote(f: Form): JsonObject {
        val u = user(f) ?: return noUser()
        val action = f.s("action")
        val note = if (action == "add") Note(nextId(), u.id, now()).also { notes += it }
        else notes.find { it.id == f.s("noteId") && it.userId == u.id } ?: return fail("Note not found")
        when (action) {
            "delete" -> {
                notes.remove(note)
                return ok("Note deleted")
            }
            "add", "edit" -> note.apply {
                title = f.s("title")
                description = f.s("description")
                type = f.s("type")
                color = f.s("color")
                updatedAt = now()
            }
            else -> return fail("Unknown action")
        }
        return ok(if (action == "add") "Note added" else "Note updated", json("noteList" to listOf(noteJson(note))))
    }

    // ---- comments ----

    private fun commentJson(c: Comment, userId: String): JsonObject {
        val author = users[c.userId]
        return json(
            "commentId" to c.id, "comment" to c.text, "type" to c.type, "uniqueId" to c.uniqueId,
            "parentCommentId" to c.parentId, "userType" to "user", "createdAt" to c.createdAt,
            "updatedAt" to c.updatedAt, "userId" to c.userId, "firstName" to author?.firstName.orEmpty(),
            "lastName" to author?.lastName.orEmpty(), "userEmail" to author?.email.orEmpty(),
            "isLiked" to if (userId in c.likes) 1 else 0, "totalLikes" to c.likes.size,
            "totalReplies" to comments.count { it.parentId == c.id },
        )
    }

    /**
     * Newest first: commentsList is the page older than lastId ("0" = the newest), newAddedList the
     * ones newer than firstId (none for "0").
     */
    private fun commentPage(all: List<Comment>, f: Form, totalKey: String): JsonObject {
        val sorted = all.sortedByDescending { it.id.toLong() }
        val firstId = f.s("firstId").toLongOrNull() ?: 0
        val newer = if (firstId == 0L) emptyList() else sorted.filter { it.id.toLong() > firstId }
        return ok("Success", json(
            totalKey to all.size,
            "commentsList" to page(sorted, f.s("lastId")) { it.id }.map { commentJson(it, f.s("userId")) },
            "newAddedList" to newer.map { commentJson(it, f.s("userId")) },
        ), "limit" to LIMIT)
    }

    private fun getComments(f: Form) = commentPage(
        comments.filter { it.type == f.s("commentType") && it.uniqueId == f.s("uniqueId") && it.parentId == "0" },
        f, "totalComments",
    )

    private fun getReplies(f: Form) = commentPage(comments.filter { it.parentId == f.s("commentId") }, f, "totalReplies")

    /** add (a reply when parentCommentId names a comment), edit and delete (own comments only). */
    private fun manageComment(f: Form): JsonObject {
        val u = user(f) ?: return noUser()
        val text = f.s("comment").trim()
        if (f.s("action") == "add") {
            if (text.isEmpty()) return fail("Comment is required")
            val parentId = f.s("parentCommentId").ifEmpty { "0" }
            val parent = comments.find { it.id == parentId }
            if (parentId != "0" && parent == null) return fail("Comment not found")
            val c = Comment(
                nextId(), parent?.type ?: f.s("commentType"), parent?.uniqueId ?: f.s("uniqueId"), parentId, u.id, text, now(),
            )
            comments += c
            return ok(if (parent == null) "Comment added" else "Reply added", json("commentId" to c.id))
        }
        val c = comments.find { it.id == f.s("commentId") } ?: return fail("Comment not found")
        if (c.userId != u.id) return fail("You can only change your own comments")
        when (f.s("action")) {
            "edit" -> {
                if (text.isEmpty()) return fail("Comment is required")
                c.text = text
                c.updatedAt = now()
                return ok("Comment updated")
            }
            "delete" -> {
                comments.removeAll { it == c || it.parentId == c.id }
                return ok("Comment deleted")
            }
        }
        return fail("Unknown action")
    }

    private fun likeComment(f: Form): JsonObject {
        val u = user(f) ?: return noUser()
        val c = comments.find { it.id == f.s("commentId") } ?: return fail("Comment not found")
        val like = f.s("like") == "1"
        if (like) c.likes += u.id else c.likes -= u.id
        return ok(if (like) "Comment liked" else "Like removed", json("status" to if (like) 1 else 0, "totalLikes" to c.likes.size))
    }

    // ---- notifications ----

    private fun notifications() = content.getAsJsonArray("notifications").map { it.asJsonObject }

    private fun notificationList(f: Form): JsonObject {
        val u = user(f) ?: return noUser()
        val list = notifications().map { n ->
            val id = n["id"].asString
            val type = NOTIFICATION_TYPES[n["type"].asString]
            val uniqueId = n["uniqueId"].asString
            val data = type?.let { t -> item(t, uniqueId)?.let { decorate(t, it, u.id) } }
            json(
                "userId" to u.id, "notificationMessage" to n["message"], "notificationDateTime" to n["dateTime"],
                "type" to n["type"], "uniqueId" to uniqueId, "notificationId" to id,
                "isRead" to if (id in u.readNotifications) 1 else 0, "userNotificationId" to "${u.id}-$id",
                "data" to (data ?: json("title" to n["message"])),
            )
        }
        val mediaPaths = mapOf(
            "videoPath" to "${media}video/file/", "videoCoverBigPath" to "${media}video/big/",
            "videoCoverThumbPath" to "${media}video/thumb/", "wallpaperBigPath" to "${media}wallpaper/big/",
            "wallpaperThumbPath" to "${media}wallpaper/thumb/", "inductivePdfPath" to "${media}guide/",
            "dailyDevotionalBigPath" to "${media}devotional/big/", "dailyDevotionalThumbPath" to "${media}devotional/thumb/",
        )
        return ok("Success", json("mediaPaths" to mediaPaths, "notificationList" to list))
    }

    private fun notificationUpdate(f: Form): JsonObject {
        val u = user(f) ?: return noUser()
        val id = f.s("notificationId")
        if (notifications().none { it["id"].asString == id }) return fail("Notification not found")
        if (f.s("isRead") == "0") u.readNotifications -= id else u.readNotifications += id
        return ok("Notification updated")
    }

    private fun settingDetail(f: Form): JsonObject {
        val u = user(f) ?: return noUser()
        return ok("Success", json("notificationSettingInfo" to u.settings))
    }

    private fun settingUpdate(f: Form): JsonObject {
        val u = user(f) ?: return noUser()
        if (f.s("key") !in SETTING_KEYS || f.s("value") !in setOf("0", "1")) return fail("Unknown setting")
        u.settings[f.s("key")] = f.s("value")
        return ok("Setting updated")
    }

    // ---- Bible ----

    private fun getBible(f: Form) = ok("Success", null, "bibleBookList" to bible.books.map {
        json("title" to it.title, "book_id" to it.id, "newtestament" to it.newTestament, "chapterCount" to it.chapters.size)
    })

    /** Every chapter of the book, with the user's bookmark of each. */
    private fun chapterInfo(f: Form): JsonObject {
        val book = bible.book(f.s("bookId")) ?: return fail("Book not found")
        val chapters = (1..book.chapters.size).map { chapter ->
            val bookmark = bookmarkOf(f.s("userId"), BIBLE, book.uniqueId(chapter))
            json(
                "uniqueId" to book.uniqueId(chapter), "chapterId" to chapter.toString(), "chapterFileName" to "",
                "status" to "1", "bookmark" to (bookmark != null), "bookmarkId" to (bookmark?.id ?: "0"),
            )
        }
        return ok("Success", null, "chapterInfo" to json("chapterDetail" to chapters))
    }

    // ---- payment ----

    private fun payment(body: String): JsonObject {
        val request = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: return fail("Bad request")
        if (!acceptPayments) return fail("Payment not accepted")
        payments += Payment(request["AmountDebit"]?.asString.orEmpty(), request["PaymentNonce"]?.asString.orEmpty())
        return ok("Payment accepted")
    }

    companion object {
        /** Page size of every paged list. */
        const val LIMIT = 3

        private const val DEVOTIONAL = "daily_devotional"
        private const val CHAPTER = "chapter"
        private const val GUIDE = "inductive_study_guide"
        private const val WALLPAPER = "wallpaper"
        private const val VIDEO = "video"
        private const val BIBLE = "bible"

        /** bookmarkType -> its array in content.json. */
        private val KINDS = mapOf(
            DEVOTIONAL to "dailyDevotionals", CHAPTER to "chapters", GUIDE to "inductiveStudyGuides",
            WALLPAPER to "wallpapers", VIDEO to "videos",
        )
        private val NOTIFICATION_TYPES = mapOf(
            "dailyDevotionalNotification" to DEVOTIONAL, "chapterNotification" to CHAPTER,
            "inductiveStudyGuideNotification" to GUIDE, "wallpaperNotification" to WALLPAPER,
            "videoNotification" to VIDEO, "bibleNotification" to BIBLE,
        )
        private val SETTING_KEYS = listOf(
            "dailyDevotionalNotification", "bibleNotification", "inductiveStudyGuideNotification",
            "chapterNotification", "videoNotification", "wallpaperNotification",
        )
        private val DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** An 8x8 PNG of one colour that follows [path], so that two items look different. */
        private fun png(path: String): ByteArray {
            val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
            val rgb = UUID.nameUUIDFromBytes(path.toByteArray()).hashCode()
            image.setRGB(0, 0, 8, 8, IntArray(64) { rgb }, 0, 8)
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}

/** Runs the server on its own: the port is the first argument (default 8080). */
fun main(args: Array<String>) {
    val server = ApiServer().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println(server.baseUrl)
}
