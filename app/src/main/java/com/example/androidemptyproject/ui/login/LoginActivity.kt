/*
 * Runs a two-step SMS sign-in. One button asks the server to send a code to the entered number and
 * then locks itself for a minute. The other posts number and code, and saves the returned token
 * through UserPrefs. Both network calls run in lifecycleScope and report failures by toast with
 * the server's or the exception's message.
 */
package com.example.androidemptyproject.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.net.http.ApiClient
import com.example.androidemptyproject.util.UserPrefs
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Phone and SMS code sign-in; finishes with RESULT_OK and extra_login_success once a token is stored. */
class LoginActivity : AppCompatActivity() {

    /**
     * Kept so onDestroy can cancel a running countdown.
     */
    private var countdown: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val phone = findViewById<TextInputEditText>(R.id.et_phone)
        val code = findViewById<TextInputEditText>(R.id.et_code)
        val sendCode = findViewById<MaterialButton>(R.id.btn_send_code)
        findViewById<android.view.View>(R.id.iv_back).setOnClickListener { finish() }

        sendCode.setOnClickListener {
            val number = phone.text?.toString()?.trim().orEmpty()
            if (number.isEmpty()) {
                toast(getString(R.string.login_phone_hint))
                return@setOnClickListener
            }
            // The button stays enabled during this request, so the lock starts only once the
            // server reports success.
            lifecycleScope.launch {
                val result = ApiClient.post(this@LoginActivity, "auth/send-code", JSONObject().put("phone", number))
                if (!result.success) {
                    toast(result.message)
                    return@launch
                }
                toast(getString(R.string.login_code_sent))
                startCountdown(sendCode)
            }
        }

        findViewById<MaterialButton>(R.id.btn_login).setOnClickListener {
            // The privacy box is checked before the fields, so with it unticked no field hint is
            // shown.
            if (!findViewById<CheckBox>(R.id.cb_privacy).isChecked) {
                toast(getString(R.string.login_privacy_required))
                return@setOnClickListener
            }
            val number = phone.text?.toString()?.trim().orEmpty()
            val smsCode = code.text?.toString()?.trim().orEmpty()
            if (number.isEmpty() || smsCode.isEmpty()) {
                // When both are empty the phone hint wins, since it is tested first.
                toast(getString(if (number.isEmpty()) R.string.login_phone_hint else R.string.login_code_hint))
                return@setOnClickListener
            }
            lifecycleScope.launch {
                val result = ApiClient.post(
                    this@LoginActivity,
                    "auth/login",
                    JSONObject().put("phone", number).put("code", smsCode),
                )
                val token = result.data?.optString("token").orEmpty()
                // A success code alone is not enough; without a non-empty token in data the login
                // is treated as failed and the server message is shown.
                if (!result.success || token.isEmpty()) {
                    toast(result.message)
                    return@launch
                }
                // The token is saved before the result is set and the screen finishes.
                UserPrefs.setAccessToken(token)
                toast(getString(R.string.login_success_toast))
                setResult(RESULT_OK, Intent().putExtra("extra_login_success", true))
                finish()
            }
        }
    }

    private fun startCountdown(button: MaterialButton) {
        button.isEnabled = false
        // Ticks once a second for 60 seconds; the label shows whole seconds left, so 42,300 ms
        // remaining shows 42.
        countdown = object : CountDownTimer(60_000L, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                button.text = getString(R.string.login_countdown, (millisUntilFinished / 1000).toInt())
            }

            override fun onFinish() {
                button.isEnabled = true
                button.setText(R.string.login_send_code)
            }
        }.start()
    }

    override fun onDestroy() {
        countdown?.cancel()
        super.onDestroy()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
