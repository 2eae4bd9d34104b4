/*
 * Drives phone-code sign-in against a SignInStandIn server. Before each test the server's base URL
 * is set through the ApiClient.BASE_URL_PROPERTY system property, and the property is cleared
 * afterwards. The login helper fills in the phone number, asks for a code, waits until the server
 * has issued one, then types a code and submits. The tests cover signing in from the Mine tab and
 * passing the result back to MainActivity, the two refusal paths, and logout with a confirm step.
 * The token stored in UserPrefs must then be sent as a Bearer header. A last test pins the
 * ApiConfig success-code rules.
 */
package com.example.androidemptyproject.ui.login

import android.app.Activity
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.net.http.ApiClient
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.util.UserPrefs
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import signin.SignInStandIn

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Created fresh for every test in setUp and closed in tearDown.
     */
    private lateinit var standIn: SignInStandIn

    @Before fun setUp() {
        standIn = SignInStandIn()
        // Must be set before any request, so every ApiClient call in the test goes to this server.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, standIn.baseUrl())
    }

    @After fun tearDown() {
        standIn.close()
        // The property is cleared and the database reset so the next test starts without this
        // server's address or its stored sign-in.
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
        TestSupport.resetDatabase()
    }

    private fun openMine(): MainActivity {
        // Agreeing to privacy first keeps the consent dialog off the screen, so the Mine tab can
        // be reached directly.
        TestSupport.agreePrivacy()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.switchToTab(R.id.tab_mine)
        // The login hint only exists once the Mine page has inflated, so this wait marks the tab
        // as ready.
        TestSupport.waitFor { activity.findViewById<TextView>(R.id.tv_login_hint) != null }
        return activity
    }

    /**
     * code is a function so it is evaluated only after the server has issued a code; tick decides
     * whether the privacy box is checked.
     */
    private fun login(activity: Activity, phone: String, code: () -> String, tick: Boolean = true) {
        activity.findViewById<TextInputEditText>(R.id.et_phone).setText(phone)
        activity.findViewById<MaterialButton>(R.id.btn_send_code).performClick()
        // Sending the code is asynchronous; waiting for the server's record ensures the code
        // exists before it is read.
        TestSupport.waitFor { standIn.codeFor(phone) != null }
        activity.findViewById<TextInputEditText>(R.id.et_code).setText(code())
        if (tick) activity.findViewById<CheckBox>(R.id.cb_privacy).isChecked = true
        activity.findViewById<MaterialButton>(R.id.btn_login).performClick()
    }

    @Test
    fun signInReachesMineAndLaterRequestsCarryTheToken() {
        val main = openMine()
        main.findViewById<TextView>(R.id.tv_login_hint).performClick()
        // Login is started for a result; the intent is kept so the result can be handed back to
        // MainActivity later.
        val started = shadowOf(main).nextStartedActivityForResult
        val login = Robolectric.buildActivity(LoginActivity::class.java, started.intent).setup().get()
        login(login, "13800000000", { standIn.codeFor("13800000000") })
        TestSupport.waitFor { login.isFinishing }
        val result = shadowOf(login)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // Delivers the login result to MainActivity as the system would, which makes the Mine page
        // refresh to the signed-in state.
        shadowOf(main).receiveResult(started.intent, result.resultCode, result.resultIntent)
        TestSupport.waitFor { true }
        assertEquals(main.getString(R.string.mine_logout), main.findViewById<TextView>(R.id.tv_login_hint).text.toString())

        val token = UserPrefs.getAccessToken()!!
        // Only the headers of this request matter: once signed in, every call must carry the
        // stored token.
        runBlocking { ApiClient.post(main, "auth/send-code", JSONObject().put("phone", "1")) }
        assertEquals("Bearer $token", standIn.lastHeader("Authorization"))
        assertEquals(ApiConfig.USER_AGENT_DEFAULT, standIn.lastHeader("User-Agent"))
    }

    @Test
    fun untickedPrivacyAndWrongCodeAreRefused() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The privacy box is left unchecked, so the login is refused with a toast even though the
        // code is correct.
        login(login, "13900000000", { standIn.codeFor("13900000000") }, tick = false)
        assertEquals(login.getString(R.string.login_privacy_required), ShadowToast.getTextOfLatestToast())

        // The wrong code is the issued code plus one, wrapped at 1,000,000 and padded to six
        // digits (999999 becomes 000000), so it never matches.
        login(login, "13900000001", { "%06d".format((standIn.codeFor("13900000001")!!.toInt() + 1) % 1_000_000) })
        // The send-code reply may resume after the login reply, so its toast can come last.
        TestSupport.waitFor { ShadowToast.showedToast("验证码错误") }
        // A refused code leaves the login screen open and stores no token.
        assertFalse(login.isFinishing)
        assertNull(UserPrefs.getAccessToken())
        // Without a token the request carries only the user agent.
        assertNull(standIn.lastHeader("Authorization"))
    }

    @Test
    fun logoutAsksThenClearsTheSignIn() {
        // A stored token makes the Mine page show the signed-in state, so tapping the hint asks
        // for a logout instead of opening login.
        UserPrefs.setAccessToken("t-1")
        val main = openMine()
        main.findViewById<TextView>(R.id.tv_login_hint).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { true }
        assertFalse(UserPrefs.isLoggedIn())
        assertEquals(main.getString(R.string.mine_login_now), main.findViewById<TextView>(R.id.tv_login_hint).text.toString())
    }

    @Test
    fun successCodes() {
        // The loose check accepts 0, 1 and 200 and rejects null and 401; the strict check accepts
        // 1 and rejects 0 and 200.
        assertTrue(listOf(0, 1, 200).all { ApiConfig.isSuccessV2(it) })
        assertFalse(ApiConfig.isSuccessV2(null) || ApiConfig.isSuccessV2(401))
        assertTrue(ApiConfig.isSuccessV2Strict(1))
        assertFalse(ApiConfig.isSuccessV2Strict(0) || ApiConfig.isSuccessV2Strict(200))
    }
}
