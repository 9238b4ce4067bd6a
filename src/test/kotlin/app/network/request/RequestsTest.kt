/*
 * Runs the app's request classes against the fake server from ServerRule and checks what reaches
 * their callbacks through the call helper: status, content, message and whether the request
 * failed. A reply that carries a status is passed on even when that status is 0. An HTTP error
 * code, an unreachable host and a reply with no status field are all reported as failures. The
 * account steps must run in order, because the verification token exists only after sign-up has
 * put it in the server's outbox.
 */
package app.network.request

import com.evmedor.sacred.testing.ServerRule
import com.evmedor.sacred.testing.awaitMain
import com.evmedor.sacred.testing.call
import com.google.gson.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class RequestsTest {
    @get:Rule
    val rule = ServerRule()
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun accountRequestsHandTheServersStatusToTheCallback() {
        // Sign-up answers 1, and the login right after it answers 2 because the address is not
        // verified yet.
        assertEquals(1, call { SignUpRequest(context, "Ruth", "Moab", "ruth@example.org", "secret12", it).send() }.status)
        // Not verified yet: status 2.
        assertEquals(2, call { LoginRequest(context, "ruth@example.org", "secret12", it).fetch() }.status)
        // The server's outbox keeps the token sent to each address, so the test reads it from
        // there.
        val token = rule.server.outbox.getValue("ruth@example.org")
        assertEquals(0, call { EmailTokenVerify(context, "ruth@example.org", "nope", it).send() }.status)
        assertEquals(1, call { EmailTokenVerify(context, "ruth@example.org", token, it).send() }.status)
        val login = call { LoginRequest(context, "ruth@example.org", "secret12", it).fetch() }
        assertEquals(1, login.status)
        assertEquals("Ruth", login.content.get("firstName").asString)
        val wrong = call { LoginRequest(context, "ruth@example.org", "wrong", it).fetch() }
        // A wrong password is a refusal, status 0, not a failure, and the server's message comes
        // with it.
        assertEquals(0, wrong.status)
        assertFalse(wrong.failed)
        assertTrue(wrong.message!!.isNotEmpty())
        // The passwords stay out of the log; an empty number is refused with the server's 0.
        assertTrue(ShadowLog.getLogs().none { "secret12" in it.msg })
        assertEquals(0, call { PhoneLogin(context, "+1", "", it).send() }.status)
    }

    @Test
    fun signInAndUserRequestsGoOverHttps() {
        val ignore = object : CommentCallback {
            override fun onSuccess(type: Int, jsonNode: JsonElement?) {}
            override fun onFailed(type: Int, jsonNode: JsonElement?) {}
        }
        // Reading call builds each request without sending it, so its URL can be checked with a
        // callback that ignores every answer.
        val calls = listOf(LoginRequest(context, "ruth@example.org", "secret12", ignore).call,
            DevotionalReadRequest(context, "1", ignore).call, CommentLikeRequest(context, "1", "1", 1, ignore).call,
            GetStreakRequest(context, ignore).call, PasswordStatusRequest(context, "1", ignore).call, LogoutRequest(context, "1", ignore).call,
            InductiveStudyGuideListRequest(context, "1", "0", ignore).call, WallpaperListRequest(context, "1", "0", ignore).call,
            VideoListRequest(context, "1", "0", ignore).call)
        // Only the scheme of each built URL is checked; no reply is needed.
        assertTrue(calls.all { it!!.request().url().isHttps })
    }

    @Test
    fun commentAndReadRequestsHandOnARefusalAndAnErrorStatusIsAFailure() {
        assertEquals(0, call { CommentLikeRequest(context, "0", "0", 1, it).fetch() }.status)
        assertEquals(0, call { DevotionalReadRequest(context, "0", it).fetch() }.status)
        // From here on every endpoint answers 500, so all three sending styles must report a
        // failure instead of a status.
        rule.answerAll("Server error", 500)
        assertTrue(call { CommentReplies(context, "daily_devotional", "0", "0", "1", "1", it).send() }.failed)
        assertTrue(call { CommentReplyRequest(context, "1", "0", "0", "daily_devotional", "Amen", "add", "1", it).enqueue() }.failed)
        assertTrue(call { CommentLikeRequest(context, "1", "1", 1, it).fetch() }.failed)
    }

    @Test
    fun unreachableServerIsAFailure() {
        // Binding port 0 and closing the socket at once gives a local port with nothing listening
        // on it.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Pointing the shared baseUrl at that port makes the connection itself fail.
        HttpClientFactory.baseUrl = "http://127.0.0.1:$closedPort/api/"
        val reply = call { ResendTokenRequest(context, "ruth@example.org", it).send() }
        assertTrue(reply.failed)
        // A failure with no reply still reports status 0.
        assertEquals(0, reply.status)
    }

    @Test
    fun replyWithoutStatusIsAFailure() {
        // A JSON body with no status field counts as a failure, not as status 0.
        rule.answerAll("{\"message\":\"no status\"}")
        assertTrue(call { LoginRequest(context, "a@b.c", "x", it).fetch() }.failed)
        assertTrue(call { NotificationSettingDetailRequest(context, "1", it).enqueueRequest() }.failed)
    }

    @Test
    fun passageServiceGivesTheVersesOfEveryChapterInTheReference() {
        var verses: JsonElement? = null
        // Asks for the passage John+1-2; the test expects verses from both chapter 1 and chapter
        // 2.
        BiblePassageRequest(context, "John+1-2", object : ResponseListener {
            override fun onSuccess(response: JsonElement) {
                verses = response
            }

            override fun onFailed(response: JsonElement?) {
                // A call to onFailed becomes an assertion error, so a failure cannot pass as a
                // slow answer.
                throw AssertionError("failed: $response")
            }
        }).enqueueRequest()
        // Waits on the main thread until the listener has stored the array, then reads each
        // element as an object.
        val list = awaitMain { verses }.asJsonArray.map { it.asJsonObject }
        assertEquals(setOf("1", "2"), list.map { it.get("chapter").asString }.toSet())
        assertTrue(list.all { it.get("bookname").asString == "John" && it.get("text").asString.isNotEmpty() })
    }
}
