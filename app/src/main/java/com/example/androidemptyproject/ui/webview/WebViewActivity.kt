/*
 * Shows one URL in a WebView inside its own activity under a toolbar. Callers go through start,
 * which puts the URL and title into intent extras. onCreate reads those extras back under the same
 * keys. The toolbar's back icon simply finishes the screen.
 */
package com.example.androidemptyproject.ui.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.google.android.material.appbar.MaterialToolbar

/** Shows one web page under a toolbar with its title. */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        // A missing or blank title extra falls back to the webview_default_title string, so the
        // toolbar is never empty.
        toolbar.title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { getString(R.string.webview_default_title) }
        toolbar.setNavigationOnClickListener { finish() }
        findViewById<WebView>(R.id.web_view).apply {
            // Links open inside this screen rather than in another app.
            webViewClient = WebViewClient()
            loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
        }
    }

    companion object {
        /**
         * Private keys shared by start and onCreate, so the two sides can only ever agree on the
         * names.
         */
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        /**
         * The only way the shown code fills both extras; the URL and title are passed through
         * without being changed.
         */
        fun start(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
            )
        }
    }
}
