/*
 * A JUnit rule that gives each test a fresh app state and a fresh API server. before clears the
 * app's process-wide book models, starts ApiServer and points HttpClientFactory.baseUrl at it.
 * after clears that URL and stops both servers. Between the two, post seeds or reads server data
 * over plain HTTP, signIn builds a verified session, and answerAll swaps in a server that always
 * gives one fixed reply. awaitMain and call, outside the class, turn the app's asynchronous
 * replies into values a test can assert on.
 */
package com.evmedor.sacred.testing

import app.facebook.auth.AppPreferences
import app.network.request.CommentCallback
import app.network.request.HttpClientFactory
import com.evmedor.sacred.ChasingSacred
import com.evmedor.sacred.model.bible.ChapterDetail
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.server.ApiServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLEncoder

/** Starts the replacement API server on 127.0.0.1 and points the app's requests at it. */
class ServerRule : ExternalResource() {
    /**
     * This is set in before, so it cannot be read in a field initializer of a test.
     */
    lateinit var server: ApiServer
    /**
     * This is set only by answerAll and stays null otherwise, so after stops it only when a test
     * used it.
     */
    private var bare: HttpServer? = null

    companion object {
        // Retrofit hands replies to the main looper only on Android's VM, as on a phone.
        init {
            // This runs once, when the class is first loaded. It changes the property for the
            // whole JVM, for every test that follows.
            System.setProperty("java.vm.name", "Dalvik")
        }
    }

    override fun before() {
        // Each test is a fresh start of the app: nothing is left in the process-wide models.
        ChasingSacred.clearCachedData()
        ChasingSacred.book.chapterDetailList = ArrayList()
        ChasingSacred.book.chapterDetail = ChapterDetail()
        server = ApiServer().start()
        // The URL is set only after start, since baseUrl comes from the running server.
        HttpClientFactory.baseUrl = server.baseUrl
    }

    /** Posts a form to an endpoint of the server, as a test seeding or checking data. */
    fun post(endpoint: String, vararg form: Pair<String, String>): JsonObject {
        val connection = URL(server.baseUrl + endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // Only the values are URL-encoded, so keys must be safe as typed. For example, "a b" is
        // sent as "a+b".
        val body = form.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
        connection.outputStream.use { it.write(body.toByteArray()) }
        // The reply must be a JSON object. A status of 400 or more makes inputStream throw, so a
        // refused post fails the test here.
        return connection.inputStream.reader().use { JsonParser.parseReader(it).asJsonObject }
    }

    /** Signs Ruth up on the server, verifies her e-mail and stores her session as signing in does; gives her user id. */
    fun signIn(): String {
        post("sign_up", "firstName" to "Ruth", "lastName" to "Moab", "email" to "ruth@example.org", "password" to "gleaning1")
        // The outbox maps each e-mail address to its verification token, and getValue throws if
        // sign_up queued none.
        val content = post("verify_email", "email" to "ruth@example.org", "token" to server.outbox.getValue("ruth@example.org"))
            .getAsJsonObject("content")
        // The session is written straight to the preferences, with the id and token the
        // verification returned.
        AppPreferences(RuntimeEnvironment.getApplication()).apply {
            userId = content["userId"].asString
            accessToken = content["accessToken"].asString
            firstName = "Ruth"
            lastName = "Moab"
            email = "ruth@example.org"
        }
        return content["userId"].asString
    }

    /** Points the app's requests at a server that answers every one with [code] and [reply], till the test ends. */
    fun answerAll(reply: String, code: Int = 200) {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path falls under the "/" context, so every endpoint gets the same code and
            // body.
            createContext("/") { exchange ->
                val bytes = reply.toByteArray()
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
            // "/api/" is appended to match the path that requests expect under the base URL.
            HttpClientFactory.baseUrl = "http://127.0.0.1:${address.port}/api/"
        }
    }

    override fun after() {
        // The URL is cleared before the servers stop, so nothing after this test uses a dead
        // address.
        HttpClientFactory.baseUrl = null
        bare?.stop(0)
        server.stop()
    }
}

/** Runs the main looper until [result] gives a value (the reply of a request), at most 10 s. */
fun <T> awaitMain(result: () -> T?): T {
    // The limit is measured in wall-clock time, not looper time, so work on other threads counts
    // against it.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        // The first non-null value ends the wait, so a result that is legitimately null cannot be
        // awaited.
        result()?.let { return it }
        // The short sleep lets replies being read on other threads post to the looper.
        Thread.sleep(10)
    }
    throw AssertionError("no answer within 10 s")
}

/** What a request handed to its CommentCallback: the status (-1 for onFailed's code) and the reply. */
class Reply(val status: Int, val failed: Boolean, val body: JsonElement?) {
    /**
     * This is null when there is no body, and throws if the body is not a JSON object.
     */
    val message: String? get() = body?.asJsonObject?.get("message")?.asString
    /**
     * This throws on a null body, so use it only after a reply that carried content.
     */
    val content get() = body!!.asJsonObject.getAsJsonObject("content")
}

/** Sends a request built around a CommentCallback and waits for its answer. */
fun call(send: (CommentCallback) -> Unit): Reply {
    // The callback runs on the main looper, which awaitMain drives on this thread, so the shared
    // var needs no locking.
    var reply: Reply? = null
    send(object : CommentCallback {
        override fun onSuccess(type: Int, jsonNode: JsonElement?) {
            reply = Reply(type, false, jsonNode)
        }

        override fun onFailed(type: Int, jsonNode: JsonElement?) {
            reply = Reply(type, true, jsonNode)
        }
    })
    return awaitMain { reply }
}
