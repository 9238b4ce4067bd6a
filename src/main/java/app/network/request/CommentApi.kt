/*
 * Declares the Retrofit endpoints the app calls on the service base URL. Almost every method is a
 * form-encoded POST whose field map becomes the request body and whose reply is read as an untyped
 * Gson JsonElement, so parsing is left to each caller. Retrofit builds the implementation from
 * these annotations at runtime; each method only returns a Call, and nothing is sent until the
 * caller executes or enqueues it, as CommentListRequest.load does.
 */
package app.network.request

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

/**
 * Two pairs share a path and differ only in the declared map type: getComments and
 * getCommentsByMap both post to get_comments, and manageComment and manageCommentByMap both post
 * to manage_comment, so a HashMap caller and a plain Map caller reach the same endpoint.
 * makePayment is the one method that sends a JSON body and returns the raw ResponseBody, and
 * callApi is the one GET, sending its map as query parameters.
 */
interface CommentApi {

    /**
     * Field names and values from the map are URL-encoded into the form body. Retrofit does not
     * accept a null map, a null key or a null value for a field map, so despite the nullable types
     * callers must fill every entry with a non-null string.
     */
    @FormUrlEncoded
    @POST("logout")
    fun logout(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("get_chapter_info")
    fun getChapterInfo(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("get_bible")
    fun getBible(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("get_comments")
    fun getComments(@FieldMap params: HashMap<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("user_notification_update")
    fun updateUserNotification(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("Get_comment_replies")
    fun getCommentReplies(@FieldMap params: HashMap<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("Comment_like")
    fun likeComment(@FieldMap params: HashMap<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("verify_email")
    fun verifyEmail(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("manage_bookmark")
    fun manageBookmark(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("daily_devotional_list")
    fun getDailyDevotionalList(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("type_login")
    fun typeLogin(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("note_list")
    fun getNoteList(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("notification_setting_detail")
    fun getNotificationSettingDetail(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("inductive_study_guide_list")
    fun getInductiveStudyGuideList(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("bookmark_list")
    fun getBookmarkList(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("sign_up")
    fun signUp(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("get_pwd_status")
    fun getPasswordStatus(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("get_streaks")
    fun getStreaks(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @POST("our_payment_api_name")
    fun makePayment(@Body body: JsonObject?): Call<ResponseBody>?

    @FormUrlEncoded
    @POST("manage_note")
    fun manageNote(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("user_devotionals_read")
    fun markDevotionalRead(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("login")
    fun login(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("chapter_list")
    fun getChapterList(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("wallpaper_list")
    fun getWallpaperList(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("get_comments")
    fun getCommentsByMap(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("notification_setting_update")
    fun updateNotificationSetting(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("video_list")
    fun getVideoList(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("manage_comment")
    fun manageComment(@FieldMap params: HashMap<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("manage_comment")
    fun manageCommentByMap(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("resend_token")
    fun resendToken(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("push_token")
    fun updatePushToken(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("update_profile")
    fun updateProfile(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("contact_inquiry")
    fun sendContactInquiry(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @GET("api/")
    fun callApi(@QueryMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("reset_password")
    fun resetPassword(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("social_login")
    fun socialLogin(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("change_pwd")
    fun changePassword(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("forgot_password")
    fun forgotPassword(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?

    @FormUrlEncoded
    @POST("notification_listing")
    fun getNotificationList(@FieldMap params: Map<String?, String?>?): Call<JsonElement>?
}
