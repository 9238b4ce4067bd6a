/*
 * Fetches the user's streak figures from a server and shows four counts and a date in the inflated
 * layout. onActivityCreated calls loadStreaks, which logs through ApiLogger, starts
 * GetStreakRequest and then fills the views from this fragment's fields. When the reply arrives,
 * the success callback writes the same TextViews with the fetched values. The pending call is kept
 * in request so that onDestroy can cancel it. The callback also stores the reply's status and
 * message in the imported top-level values, which are not fields of this fragment.
 */
package app.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evmedor.sacred.R.id as ViewIds
import app.facebook.auth.AppHelper
import app.facebook.auth.AppLog
import app.facebook.auth.logging.ApiLogger
import app.facebook.auth.responseMessage
import app.facebook.auth.responseStatus
import app.network.request.CommentCallback
import app.network.request.GetStreakRequest
import com.evmedor.sacred.R
import com.google.gson.JsonElement
import retrofit2.Call

class StreakFragment : Fragment() {

    /**
     * Holds the value returned by fetch(); each load replaces it, and it stays null if no fetch
     * has started.
     */
    private var request: Call<JsonElement>? = null
    /**
     * These four counts are what showStreaks displays; each starts at 0.
     */
    private var appDayCount = 0
    private var bestStreak = 0
    private var currentStreak = 0
    /**
     * The two date fields change only when a reply carries a non-null value, so an earlier date
     * survives a reply that lacks one.
     */
    private var lastStreakDate: String? = null
    private var currentStreakLast = 0
    private var lastSecondStreakDate: String? = null


    /**
     * Builds the request with a callback, starts it with fetch() and keeps the returned call.
     * Every view access inside the callback goes through requireView(), which is why each branch
     * first checks that the view still exists.
     */
    private fun fetchStreaks() {
        request = GetStreakRequest(requireContext(), object : CommentCallback {
            override fun onFailed(code: Int, json: JsonElement?) {
                // The failure toast is also skipped once the view is gone, in the same way as in
                // onSuccess.
                if (view == null) return
                AppHelper.utils.showToast(requireContext(), getString(R.string.err_message))
            }

            override fun onSuccess(code: Int, json: JsonElement?) {
                // A reply that comes after the view is gone is dropped; onActivityCreated asks
                // again when the view is made anew.
                if (view == null) return
                // A success code with no body is treated like a failure and shows the error toast.
                if (null == json) {
                    AppHelper.utils.showToast(requireContext(), getString(R.string.err_message))
                } else {
                    // Only codes 0 and 1 are handled; any other value is ignored.
                    when (code) {
                        // Code 0 reports the error twice, as a snackbar and as a toast.
                        0 -> {
                            // The snackbar is anchored to the activity's root content view,
                            // android.R.id.content.
                            AppHelper.utils.showErrorSnackbar(
                                requireContext(),
                                requireActivity().findViewById(android.R.id.content),
                                getString(R.string.err_message)
                            )
                            AppHelper.utils.showToast(
                                requireContext(),
                                getString(R.string.err_message)
                            )
                        }

                        1 -> {
                            // Status and message are stored before content is checked, so they are
                            // kept even when the content branch below shows the error toast.
                            if (json.asJsonObject.has("status") && !json.asJsonObject.get("status").isJsonNull) {
                                responseStatus = json.asJsonObject.get("status").asInt
                            }
                            if (json.asJsonObject.has("message") && !json.asJsonObject.get("message").isJsonNull) {
                                responseMessage = json.asJsonObject.get("message").asString
                            }
                            if (json.asJsonObject.has("content") && !json.asJsonObject.get("content").isJsonNull) {
                                val content = json.asJsonObject.get("content").asJsonObject
                                var lastDate: String? = null
                                // If last_date is absent, get returns null and the isJsonNull call
                                // throws; the empty catch then leaves lastDate null.
                                try {
                                    lastDate = if (content.get("last_date").isJsonNull) {
                                        null
                                    } else {
                                        content.get("last_date").asString
                                    }
                                } catch (e: Exception) {
                                }
                                var finalDate: String? = null
                                // Reformats a year-month-day string into an abbreviated month, day
                                // and year; with no date, finalDate stays null.
                                if (lastDate != null) finalDate =
                                    AppHelper.utils.formatDate("yyyy-MM-dd", "MMM dd, yyyy", lastDate)
                                // A null finalDate clears the date text instead of leaving an
                                // older value on screen.
                                requireView().findViewById<TextView>(ViewIds.tvStreakDate).text = finalDate
                                // Absent, JSON null or non-numeric values all give null, shown
                                // as 0 like the other counts below.
                                val dayCount: Int? = try {
                                    if (content.get("streak_counter").isJsonNull) {
                                        null
                                    } else {
                                        content.get("streak_counter").asInt
                                    }
                                } catch (e: Exception) {
                                    null
                                }
                                requireView().findViewById<TextView>(ViewIds.tvAppinDayCount).text =
                                    resources.getString(R.string.streak_in_day, dayCount ?: 0)
                                // On a null count the log shows the text "null", while the screen
                                // shows 0.
                                AppLog.log("streak_counter", dayCount.toString())
                                val bestStreakFetch: Int? = try {
                                    if (content.get("best_streak").isJsonNull) {
                                        null
                                    } else {
                                        content.get("best_streak").asInt
                                    }
                                } catch (e: Exception) {
                                    null
                                }
                                requireView().findViewById<TextView>(ViewIds.tvBestStreak).text =
                                    resources.getString(R.string.best_streak_count, bestStreakFetch ?: 0)
                                AppLog.log("best_streak", bestStreakFetch.toString())
                                // The current-streak count is read from the key last_steak; an
                                // absent key throws inside the try and becomes null, then 0 on
                                // screen.
                                val currentStreakCountFetch: Int? = try {
                                    if (content.get("last_steak").isJsonNull) {
                                        null
                                    } else {
                                        content.get("last_steak").asInt
                                    }
                                } catch (e: Exception) {
                                    null
                                }
                                requireView().findViewById<TextView>(ViewIds.tvCurrentStreakCount).text =
                                    resources.getString(
                                        R.string.current_streak_count,
                                        currentStreakCountFetch ?: 0
                                    )
                                AppLog.log("best_streak", currentStreakCountFetch.toString())
                                val lastStreakDateFetch: String? = try {
                                    if (content.get("last_streak_date").isJsonNull) {
                                        null
                                    } else {
                                        content.get("last_streak_date").asString
                                    }
                                } catch (e: Exception) {
                                    null
                                }
                                // Only a present, non-null date replaces the stored field.
                                if (lastStreakDateFetch != null) {
                                    lastStreakDate = lastStreakDateFetch
                                }
                                AppLog.log("best_streak", lastStreakDateFetch.toString())
                                // Read as a string and then parsed; a non-numeric value is shown
                                // as 0.
                                val currentStreakLastFetch: String? = try {
                                    if (content.get("last_second_streak").isJsonNull) {
                                        null
                                    } else {
                                        content.get("last_second_streak").asString
                                    }
                                } catch (e: Exception) {
                                    null
                                }
                                // Because asString also works on a JSON number, a reply of 3 or
                                // "3" both show 3, while "3.5" fails toIntOrNull and shows 0.
                                requireView().findViewById<TextView>(ViewIds.tvCurrentStreakLast).text =
                                    resources.getString(
                                        R.string.current_streak_last,
                                        currentStreakLastFetch?.toIntOrNull() ?: 0
                                    )
                                val lastSecondStreakDateFetch: String? = try {
                                    if (content.get("last_second_streak_date").isJsonNull) {
                                        null
                                    } else {
                                        content.get("last_second_streak_date").asString
                                    }
                                } catch (e: Exception) {
                                    null
                                }
                                if (lastSecondStreakDateFetch != null) {
                                    lastSecondStreakDate = lastSecondStreakDateFetch
                                }
                            } else AppHelper.utils.showToast(
                                requireContext(),
                                getString(R.string.err_message)
                            )
                        }
                    }
                }
            }
        }).fetch()
    }

    /**
     * Order matters: the request starts first, then showStreaks writes the current field values
     * into the views.
     */
    private fun loadStreaks() {
        ApiLogger.log(requireContext())
        fetchStreaks()
        // showStreaks writes the same four TextViews as the success callback, so whichever of the
        // two runs last decides what is shown.
        showStreaks()
    }

    private fun showStreaks() {
        requireView().findViewById<TextView>(ViewIds.tvCurrentStreakCount).text =
            resources.getString(R.string.current_streak_count, currentStreak)
        requireView().findViewById<TextView>(ViewIds.tvBestStreak).text =
            resources.getString(R.string.best_streak_count, bestStreak)
        requireView().findViewById<TextView>(ViewIds.tvCurrentStreakLast).text =
            resources.getString(R.string.current_streak_last, currentStreakLast)
        requireView().findViewById<TextView>(ViewIds.tvAppinDayCount).text =
            resources.getString(R.string.streak_in_day, appDayCount)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Runs after onCreateView, so requireView() succeeds here; each time the view is created
     * again, the streaks are fetched again.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadStreaks()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_streaks,
            container, false
        )
    }

    /**
     * The call is cancelled only here, not when the view is destroyed, so a reply can still arrive
     * while view is null; the callback's view checks cover that case.
     */
    override fun onDestroy() {
        super.onDestroy()
        // request is null if no fetch ever started, and then there is nothing to cancel.
        if (request != null) {
            request!!.cancel()
        }
    }

}
