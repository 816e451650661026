/*
 * Full-screen dialog that shows a video by loading a URL into a WebView, with a close image that
 * dismisses it. The URL comes from newInstance's arguments and is written to saved state, so
 * onCreate reads saved state first and falls back to the arguments on first creation.
 */
package com.mirivia.ekismid.markets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.mirivia.ekismid.R
import kotlinx.android.synthetic.main.fragment_video_market.*

class VideoMarketFragment : DialogFragment() {

    lateinit var url: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Whichever bundle is chosen must hold the URL under URL_KEY, or the !! below throws.
        val args = savedInstanceState ?: arguments!!
        url = args.getString(URL_KEY)!!
        // Set in onCreate so the style is in place before the dialog is built.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_video_market, container, false) as ViewGroup
    }

    override fun onViewCreated(view: View,
                               savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageViewClose.setOnClickListener {
            dismiss()
        }

        // JavaScript is enabled for the loaded page before loading starts.
        webViewVideo.settings.javaScriptEnabled = true
        webViewVideo.loadUrl(url)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so a recreated dialog reloads the same URL from onCreate.
        outState.putString(URL_KEY, url)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * One key for both the arguments and the saved state.
         */
        private val URL_KEY = "url"

        fun newInstance(url: String): VideoMarketFragment {
            val result = VideoMarketFragment()
            val args = Bundle()
            args.putString(URL_KEY, url)
            result.arguments = args
            return result
        }
    }
}
