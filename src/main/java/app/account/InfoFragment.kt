/*
 * Shows an info screen with three text links and opens a page for whichever is tapped. The about
 * link goes out through an ACTION_VIEW intent, while terms and privacy policy open WebViewActivity
 * with a URL extra and a title extra. Listeners are attached in onViewCreated, once the layout
 * inflated in onCreateView exists, and onClick works out which link was tapped by comparing the
 * clicked view with each view looked up again.
 */
package app.account

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evmedor.sacred.R.id as ViewIds
import com.evmedor.sacred.R
import com.evmedor.sacred.screen.WebViewActivity

class InfoFragment : Fragment(), View.OnClickListener {

    /**
     * requireView() throws until onCreateView has returned a view, so this is called only from
     * onViewCreated.
     */
    private fun setClickListeners() {
        requireView().findViewById<TextView>(ViewIds.tvTerms).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.tvPrivacyPolicy).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.tvAbout).setOnClickListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setClickListeners()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_info,
            container, false
        )
    }

    override fun onClick(v: View) {
        // A click from any view other than these three falls through every branch and does
        // nothing.
        if (v == requireView().findViewById<TextView>(ViewIds.tvAbout)) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/about/")))
        } else if (v == requireView().findViewById<TextView>(ViewIds.tvTerms)) {
            // The URL goes under an extra key named for the link ("terms" here, "privacyPolicy"
            // below), not a shared key.
            startActivity(Intent(context, WebViewActivity::class.java)
                .putExtra("terms", "http://www.webportal.example/terms-and-conditions?app=1")
                .putExtra("title", getString(R.string.terms)))
        } else if (v == requireView().findViewById<TextView>(ViewIds.tvPrivacyPolicy)) {
            startActivity(Intent(context, WebViewActivity::class.java)
                .putExtra("privacyPolicy", "http://www.webportal.example/privacy-policy?app=1")
                .putExtra("title", getString(R.string.privacy_policy)))
        }

    }

}
