/*
 * Shows a privacy consent dialog that cannot be cancelled and reports the user's choice through
 * one of two callbacks. Two text links open the policy pages in WebViewActivity while the dialog
 * stays open. A checkbox toggles the agree button, and each of the two buttons dismisses the
 * dialog before running its callback.
 */
package com.example.androidemptyproject.ui.privacy

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.ui.webview.WebViewActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object PrivacyGuideDialog {

    fun show(
        activity: Activity,
        onAgreed: () -> Unit,
        onDisagreed: () -> Unit
    ) {
        // The view is inflated without a parent, and the dialog attaches it once it is set as the
        // content view.
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_privacy_guide, null)

        view.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://api.agreements.example/agreement/YOUR_APP_ID/privacy",
                activity.getString(R.string.privacy_policy_title)
            )
        }
        view.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://api.agreements.example/agreement/YOUR_APP_ID/user",
                activity.getString(R.string.user_agreement_title)
            )
        }

        val cbAgree = view.findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree = view.findViewById<Button>(R.id.btn_agree)

        // Ties the agree button's enabled state to the checkbox: checking enables it, and
        // unchecking disables it again.
        cbAgree.setOnCheckedChangeListener { _, isChecked ->
            btnAgree.isEnabled = isChecked
        }

        // Because it is not cancelable, back presses and outside taps leave it open, so only the
        // two buttons end the dialog.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(view)
            .setCancelable(false)
            .create()

        btnAgree.setOnClickListener {
            dialog.dismiss()
            onAgreed()
        }

        view.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }

        dialog.show()
    }
}
