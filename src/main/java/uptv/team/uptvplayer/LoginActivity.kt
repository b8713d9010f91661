/*
 * Drives app startup. It applies the saved language to the context, runs an update check, and then
 * takes one of three paths: it asks for a language, logs in automatically with stored credentials,
 * or shows the login form. A manual login calls the login endpoint and saves the credentials when
 * the response carries user info. After that it joins the auto-login path, which loads live
 * categories, then live streams, stores each in ChannelRepository, and opens MainActivity before
 * finishing. Every failed or unsuccessful response on the way falls back to showLoginForm.
 */
package uptv.team.uptvplayer

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import uptv.team.uptvplayer.data.ChannelRepository
import uptv.team.uptvplayer.data.RetrofitClient
import uptv.team.uptvplayer.data.SessionManager
import uptv.team.uptvplayer.data.XtreamCategory
import uptv.team.uptvplayer.data.XtreamLoginResponse
import uptv.team.uptvplayer.data.XtreamStream

class LoginActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate. attachBaseContext runs earlier, so it cannot use this field and builds
     * its own instance.
     */
    lateinit var sessionManager: SessionManager

    private lateinit var layoutLoading: View
    private lateinit var layoutLoginInputs: View
    private lateinit var layoutLanguage: View

    private lateinit var btnLogin: Button
    private lateinit var btnLangEn: Button
    private lateinit var btnLangKa: Button
    private lateinit var btnLangRu: Button
    /**
     * Held only so onDestroy can cancel the endlessly repeating logo pulse.
     */
    private var logoAnimator: ObjectAnimator? = null

    /**
     * An empty saved language is rendered as "en" here. startLoginFlow still reads empty as "no
     * choice made yet" and shows the picker.
     */
    override fun attachBaseContext(newBase: Context) {
        val sessionManager = SessionManager(newBase)
        val savedLang = sessionManager.getLanguage()
        val lang = if (savedLang.isEmpty()) "en" else savedLang
        val locale = Locale(lang)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)
        val context = newBase.createConfigurationContext(config)
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_login)

        sessionManager = SessionManager(this)

        initViews()
        // The loading overlay stays up and the login button stays disabled for the whole update
        // check.
        setLoading(true)

        val updater = AppUpdater(this)
        updater.check {
            // Switches to the main thread so the view changes in startLoginFlow happen there,
            // whatever thread the callback arrives on.
            runOnUiThread {
                startLoginFlow()
            }
        }
    }

    private fun hideKeyboard() {
        try {
            // When nothing has focus, the content root's window token is used instead. Any
            // exception is printed and otherwise ignored.
            val view = this.currentFocus ?: this.findViewById<View>(android.R.id.content)
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startLoginFlow() {
        // After a language is picked, the activity restarts, so a non-empty value here means the
        // locale is already applied.
        if (sessionManager.getLanguage().isEmpty()) {
            hideKeyboard()
            layoutLanguage.visibility = View.VISIBLE
            layoutLoginInputs.visibility = View.GONE
            setLoading(false)
            setupLanguageButtons()
        } else {
            // With auto-login, both panels are hidden while loadDataAndOpenPlayer keeps the
            // loading overlay visible.
            if (checkAutoLogin()) {
                layoutLanguage.visibility = View.GONE
                layoutLoginInputs.visibility = View.GONE
            } else {
                showLoginForm()
            }
        }
        // The click listener is attached on every path, so the form works whenever showLoginForm
        // later reveals it, for example after an auto-login load fails.
        setupLoginButton()
    }

    private fun initViews() {
        layoutLoading = findViewById(R.id.layoutLoading)
        btnLogin = findViewById(R.id.btnLogin)
        layoutLanguage = findViewById(R.id.layoutLanguage)
        layoutLoginInputs = findViewById(R.id.layoutLoginInputs)

        btnLangEn = findViewById(R.id.btnLangEn)
        btnLangKa = findViewById(R.id.btnLangKa)
        btnLangRu = findViewById(R.id.btnLangRu)

        addFocusAnimation(btnLogin)
        addFocusAnimation(btnLangEn)
        addFocusAnimation(btnLangKa)
        addFocusAnimation(btnLangRu)

        val ivLoading = findViewById<ImageView>(R.id.ivLogoTv)
        // The alpha goes from 1.0 to 0.3 in 800 ms and, with REVERSE, back again. One full pulse
        // therefore takes 1600 ms.
        val anim = ObjectAnimator.ofFloat(ivLoading, "alpha", 1.0f, 0.3f)
        anim.duration = 800
        anim.repeatCount = ObjectAnimator.INFINITE
        anim.repeatMode = ObjectAnimator.REVERSE
        anim.start()
        logoAnimator = anim
    }

    override fun onDestroy() {
        logoAnimator?.cancel()
        super.onDestroy()
    }

    private fun addFocusAnimation(view: View) {
        view.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Focused views grow to 105% over 200 ms and return to 100% when focus leaves.
                v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).start()
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
            }
        }
    }

    private fun setupLanguageButtons() {
        // Restarting with CLEAR_TASK | NEW_TASK creates a fresh LoginActivity. Its
        // attachBaseContext reads the language just saved, and finish() ends this instance.
        val onLangSelected: (String) -> Unit = { langCode ->
            sessionManager.saveLanguage(langCode)

            hideKeyboard()

            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }

        btnLangEn.setOnClickListener { onLangSelected("en") }
        btnLangKa.setOnClickListener { onLangSelected("ka") }
        btnLangRu.setOnClickListener { onLangSelected("ru") }
    }

    /**
     * Returning true only means both stored values are non-empty and the asynchronous load has
     * started. It does not mean the credentials are valid.
     */
    private fun checkAutoLogin(): Boolean {
        val user = sessionManager.getUsername()
        val pass = sessionManager.getPassword()
        if (!user.isNullOrEmpty() && !pass.isNullOrEmpty()) {
            loadDataAndOpenPlayer(user, pass)
            return true
        }
        return false
    }

    fun showLoginForm() {
        setLoading(false)
        layoutLanguage.visibility = View.GONE
        layoutLoginInputs.visibility = View.VISIBLE
    }

    private fun setupLoginButton() {
        btnLogin.setOnClickListener {
            // Both fields are trimmed, so whitespace-only input counts as empty and shows the
            // error toast without sending a request.
            val user = findViewById<EditText>(R.id.etUsername).text.toString().trim()
            val pass = findViewById<EditText>(R.id.etPassword).text.toString().trim()

            hideKeyboard()

            if (user.isEmpty() || pass.isEmpty()) {
                Toast.makeText(this, getString(R.string.login_error), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Disabling the button while the request runs stops a second tap from queuing another
            // login call.
            setLoading(true)
            layoutLoginInputs.visibility = View.GONE

            val deviceId = sessionManager.getDeviceId()
            RetrofitClient.api.login(user, pass, deviceId)
                .enqueue(object : Callback<XtreamLoginResponse> {
                    override fun onResponse(call: Call<XtreamLoginResponse>, response: Response<XtreamLoginResponse>) {
                        if (response.isSuccessful && response.body() != null) {
                            val body = response.body()!!
                            // A successful HTTP body without userInfo is treated as a rejected
                            // login. Credentials are saved before the data load, so they stay
                            // stored for the next auto-login even if that load then fails.
                            if (body.userInfo != null) {
                                sessionManager.saveAuth(user, pass)

                                // A null status is shown as "Unknown" in the success toast.
                                val statusInfo = body.userInfo.status ?: "Unknown"

                                Toast.makeText(
                                    this@LoginActivity,
                                    "${getString(R.string.login_success)} ($statusInfo)",
                                    Toast.LENGTH_SHORT
                                ).show()

                                loadDataAndOpenPlayer(user, pass)
                            } else {
                                Toast.makeText(this@LoginActivity, getString(R.string.login_error), Toast.LENGTH_LONG).show()
                                showLoginForm()
                            }
                        } else {
                            Toast.makeText(this@LoginActivity, getString(R.string.login_error), Toast.LENGTH_LONG).show()
                            showLoginForm()
                        }
                    }
                    override fun onFailure(call: Call<XtreamLoginResponse>, t: Throwable) {
                        Toast.makeText(this@LoginActivity, getString(R.string.login_error), Toast.LENGTH_LONG).show()
                        showLoginForm()
                    }
                })
        }
    }

    /**
     * The overlay and the button state always change together, so the button can never be tapped
     * while loading is shown.
     */
    private fun setLoading(isLoading: Boolean) {
        layoutLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
        btnLogin.isEnabled = !isLoading
    }

    /**
     * Used by both auto-login and manual login. Streams are requested only after categories are
     * stored, so MainActivity opens with both lists set.
     */
    fun loadDataAndOpenPlayer(user: String, pass: String) {
        setLoading(true)
        Toast.makeText(this, getString(R.string.loading_groups), Toast.LENGTH_SHORT).show()

        val deviceId = sessionManager.getDeviceId()
        RetrofitClient.api.getLiveCategories(user, pass, deviceId).enqueue(object : Callback<List<XtreamCategory>> {
            override fun onResponse(call: Call<List<XtreamCategory>>, response: Response<List<XtreamCategory>>) {
                if (response.isSuccessful && response.body() != null) {
                    // Replaces any previously held category list completely.
                    ChannelRepository.categories = response.body()!!
                    fetchStreams(user, pass)
                } else {
                    Toast.makeText(this@LoginActivity, "Error loading groups", Toast.LENGTH_SHORT).show()
                    showLoginForm()
                }
            }

            override fun onFailure(call: Call<List<XtreamCategory>>, t: Throwable) {
                Toast.makeText(this@LoginActivity, "Network Error", Toast.LENGTH_SHORT).show()
                showLoginForm()
            }
        })
    }

    private fun fetchStreams(user: String, pass: String) {
        Toast.makeText(this, getString(R.string.loading_streams), Toast.LENGTH_SHORT).show()

        val deviceId = sessionManager.getDeviceId()
        RetrofitClient.api.getLiveStreams(user, pass, deviceId).enqueue(object : Callback<List<XtreamStream>> {
            override fun onResponse(call: Call<List<XtreamStream>>, response: Response<List<XtreamStream>>) {
                if (response.isSuccessful && response.body() != null) {
                    // The stream list is stored before MainActivity starts, so it is available
                    // when that activity begins.
                    ChannelRepository.allStreams = response.body()!!

                    hideKeyboard()

                    // finish() removes this screen, so Back from MainActivity does not return to
                    // the login screen.
                    val intent = Intent(this@LoginActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    Toast.makeText(this@LoginActivity, "Error loading channels", Toast.LENGTH_SHORT).show()
                    showLoginForm()
                }
            }

            override fun onFailure(call: Call<List<XtreamStream>>, t: Throwable) {
                Toast.makeText(this@LoginActivity, "Network Error", Toast.LENGTH_SHORT).show()
                showLoginForm()
            }
        })
    }
}
