/*
 * Builds the settings screen of a TV player: it shows stored preferences and account details, and
 * each setting row flips its value and saves it at once. onCreate runs a fixed order: bind views,
 * wire the sidebar, start the account lookup, attach listeners, then set the translated labels.
 * That order matters because later steps use the lateinit views that initViews assigns. Settings
 * are stored in two places, SessionManager and the "AppPrefs" SharedPreferences file. Changing the
 * language, or the 18+ setting behind a PIN, clears ChannelRepository's cached lists and
 * relaunches MainActivity.
 */
package uptv.team.uptvplayer

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import uptv.team.uptvplayer.data.ChannelRepository
import uptv.team.uptvplayer.data.RetrofitClient
import uptv.team.uptvplayer.data.SessionManager
import uptv.team.uptvplayer.data.XtreamPanelResponse

/**
 * Every lateinit field below is assigned in initViews or onCreate, so no listener or callback may
 * touch them before onCreate has run.
 */
class SettingsActivity : BaseActivity() {

    /**
     * Created in onCreate before initViews, because initViews reads stored values through it to
     * set the initial control states.
     */
    private lateinit var sessionManager: SessionManager
    private lateinit var tvLogin: TextView
    private lateinit var tvExpDate: TextView

    private lateinit var tvParentalTitle: TextView
    private lateinit var tvParentalSub: TextView
    private lateinit var tvMenuTypeTitle: TextView
    private lateinit var tvMenuTypeValue: TextView

    private lateinit var btnLogout: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var switchAdult: Switch

    private lateinit var switchPlayLast: Switch
    private lateinit var layoutPlayLast: LinearLayout

    private lateinit var layoutDecoder: LinearLayout
    private lateinit var tvDecoderValue: TextView

    private lateinit var layoutEngine: LinearLayout
    private lateinit var tvEngineValue: TextView

    private lateinit var switchClock: Switch
    private lateinit var layoutClockSetting: LinearLayout

    private lateinit var layoutMenuType: LinearLayout

    private lateinit var btnLangEn: Button
    private lateinit var btnLangRu: Button
    private lateinit var btnLangKa: Button

    private lateinit var sidebarSettings: ViewGroup
    private lateinit var btnSideLive: View
    private lateinit var btnSideMovies: View
    private lateinit var btnSideSeries: View
    private lateinit var btnSideSettings: View

    /**
     * initViews must stay first, since setupSidebar, loadAccountInfo, setupListeners and
     * translateUi all use the views it binds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        sessionManager = SessionManager(this)
        initViews()
        setupSidebar()
        loadAccountInfo()
        setupListeners()
        translateUi()

        // The clock switch is seeded here rather than in initViews; afterwards it only changes
        // through the row click in setupListeners, because the switch itself is made
        // non-clickable.
        switchClock.isChecked = sessionManager.isClockVisible()
    }

    /**
     * Binds each view and seeds it from the stored preferences, so the screen opens showing the
     * current values rather than layout defaults.
     */
    private fun initViews() {
        tvLogin = findViewById(R.id.tvLogin)
        tvExpDate = findViewById(R.id.tvExpDate)
        tvParentalTitle = findViewById(R.id.tvParentalTitle)
        tvParentalSub = findViewById(R.id.tvParentalSub)

        btnLogout = findViewById(R.id.btnLogout)
        progressBar = findViewById(R.id.progressBar)

        sidebarSettings = findViewById(R.id.sidebarSettings)
        btnSideLive = findViewById(R.id.btnSideLive)
        btnSideMovies = findViewById(R.id.btnSideMovies)
        btnSideSeries = findViewById(R.id.btnSideSeries)
        btnSideSettings = findViewById(R.id.btnSideSettings)
        switchAdult = findViewById(R.id.switchAdult)
        switchAdult.isChecked = sessionManager.isAdultContentHidden()

        switchPlayLast = findViewById(R.id.switchPlayLast)
        layoutPlayLast = findViewById(R.id.layoutPlayLast)
        switchPlayLast.isChecked = sessionManager.isPlayLastChannelOnStart()

        layoutDecoder = findViewById(R.id.layoutDecoder)
        tvDecoderValue = findViewById(R.id.tvDecoderValue)
        // The decoder flag is read straight from "AppPrefs" rather than through SessionManager; a
        // missing key counts as false and shows the hardware label.
        val isSoftware = getSharedPreferences("AppPrefs", MODE_PRIVATE).getBoolean("use_software_decoder", false)
        tvDecoderValue.text = if (isSoftware) getString(R.string.pref_decoder_sw) else getString(R.string.pref_decoder_hw)

        layoutEngine = findViewById(R.id.layoutEngine)
        tvEngineValue = findViewById(R.id.tvEngineValue)
        tvEngineValue.text = if (sessionManager.isVlcEnabled()) getString(R.string.pref_engine_vlc) else getString(R.string.pref_engine_exo)

        switchClock = findViewById(R.id.switchClock)
        layoutClockSetting = findViewById(R.id.layoutClockSetting)

        layoutMenuType = findViewById(R.id.layoutMenuType)
        tvMenuTypeTitle = findViewById(R.id.tvMenuTypeTitle)
        tvMenuTypeValue = findViewById(R.id.tvMenuTypeValue)
        updateMenuTypeText()

        btnLangEn = findViewById(R.id.btnLangEn)
        btnLangRu = findViewById(R.id.btnLangRu)
        btnLangKa = findViewById(R.id.btnLangKa)
        updateLanguageButtonsState()

        // Marking the settings entry as selected shows which section is open, and posting the
        // focus request delays it until the view has been laid out.
        btnSideSettings.isSelected = true
        btnSideSettings.post { btnSideSettings.requestFocus() }

        // The version view is looked up as nullable, so a layout without tvAppVersion skips this
        // line instead of crashing.
        val tvVersion = findViewById<TextView>(R.id.tvAppVersion)
        tvVersion?.text = "Version ${BuildConfig.VERSION_NAME}"
    }

    private fun updateMenuTypeText() {
        // A missing key defaults to true, so a fresh install shows the grid label.
        val isGrid = getSharedPreferences("AppPrefs", MODE_PRIVATE).getBoolean("use_grid_menu", true)
        if (isGrid) {
            tvMenuTypeValue.text = getString(R.string.settings_menu_type_grid)
        } else {
            tvMenuTypeValue.text = getString(R.string.settings_menu_type_list)
        }
    }

    /**
     * The parental labels are hard-coded per language code: "ru" and "ka" get their own text, and
     * any other value, including an empty code, falls to English. The menu-type title comes from
     * string resources instead.
     */
    private fun translateUi() {
        val lang = sessionManager.getLanguage()
        when (lang) {
            "ru" -> {
                tvParentalTitle.text = "Скрыть каналы 18+"
                tvParentalSub.text = "Требуется PIN-код"
            }
            "ka" -> {
                tvParentalTitle.text = "18+ არხების დამალვა"
                tvParentalSub.text = "საჭიროა PIN-კოდი"
            }
            else -> {
                tvParentalTitle.text = "Hide 18+ Channels"
                tvParentalSub.text = "Requires PIN"
            }
        }
        tvMenuTypeTitle.text = getString(R.string.settings_menu_type_title)
    }

    /**
     * Removes every non-digit, then groups exactly nine digits as 3-2-2-2. For example, "+555 12
     * 34 56" becomes "555-12-34-56". Any other length is returned as bare digits, so "user01"
     * gives "01" and a name with no digits gives "". Null or empty input returns "".
     */
    private fun formatPhoneNumber(input: String?): String {
        if (input.isNullOrEmpty()) return ""
        val cleanNumber: String = input.replace(Regex("[^0-9]"), "")
        if (cleanNumber.length == 9) {
            val part1: String = cleanNumber.substring(0, 3)
            val part2: String = cleanNumber.substring(3, 5)
            val part3: String = cleanNumber.substring(5, 7)
            val part4: String = cleanNumber.substring(7, 9)
            return "$part1-$part2-$part3-$part4"
        }
        return cleanNumber
    }

    private fun setupListeners() {
        btnLogout.setOnClickListener { showLogoutDialog() }

        // --- PARENTAL CONTROL LISTENERS ---
        switchAdult.isClickable = false
        switchAdult.isFocusable = false

        val parentView = switchAdult.parent as? View
        if (parentView != null) {
            parentView.isClickable = true
            parentView.isFocusable = true
            parentView.setOnClickListener {
                showPinDialog()
            }
        } else {
            // Without a parent view the switch itself takes clicks. A click toggles the switch
            // before the listener runs, so the listener flips it back, leaving the visible state
            // unchanged until a correct PIN calls toggleAdultSetting.
            switchAdult.isClickable = true
            switchAdult.isFocusable = true
            switchAdult.setOnClickListener {
                switchAdult.isChecked = !switchAdult.isChecked
                showPinDialog()
            }
        }

        // The switch is flipped first and its new checked state is what gets saved, so the UI and
        // the stored value stay in step.
        layoutPlayLast.setOnClickListener {
            switchPlayLast.isChecked = !switchPlayLast.isChecked
            sessionManager.setPlayLastChannelOnStart(switchPlayLast.isChecked)
        }

        layoutDecoder.setOnClickListener {
            val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
            // The new mode is the inverse of the stored value, not of the label. apply() updates
            // the in-memory prefs at once and writes to disk in the background.
            val newMode = !prefs.getBoolean("use_software_decoder", false)
            prefs.edit().putBoolean("use_software_decoder", newMode).apply()
            tvDecoderValue.text = if (newMode) getString(R.string.pref_decoder_sw) else getString(R.string.pref_decoder_hw)
            Toast.makeText(this, "Saved. Please restart stream.", Toast.LENGTH_SHORT).show()
        }

        layoutEngine.setOnClickListener {
            // Toggles between the VLC and Exo engines using the stored flag; the toast tells the
            // user the change applies to the next stream.
            val newVlcState = !sessionManager.isVlcEnabled()
            sessionManager.setVlcEnabled(newVlcState)
            tvEngineValue.text = if (newVlcState) getString(R.string.pref_engine_vlc) else getString(R.string.pref_engine_exo)
            Toast.makeText(this, "Saved. Please restart stream.", Toast.LENGTH_SHORT).show()
        }

        // As with the adult switch, the clock switch ignores direct clicks so that the row
        // listener is the only path that changes and saves it.
        switchClock.isClickable = false
        switchClock.isFocusable = false

        layoutClockSetting.isClickable = true
        layoutClockSetting.isFocusable = true
        layoutClockSetting.setOnClickListener {
            switchClock.isChecked = !switchClock.isChecked
            sessionManager.setClockVisible(switchClock.isChecked)
        }

        layoutMenuType.setOnClickListener {
            val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
            // isGrid holds the old value. updateMenuTypeText re-reads prefs after apply(), which
            // already returns the new value. The toast uses the inverse: if the old value was
            // list, !isGrid is true and the grid message shows.
            val isGrid = prefs.getBoolean("use_grid_menu", true)
            // Переключаем значение
            prefs.edit().putBoolean("use_grid_menu", !isGrid).apply()

            updateMenuTypeText()
            val msgRes = if (!isGrid) R.string.menu_style_grid else R.string.menu_style_list
            val typeName = getString(msgRes)
            Toast.makeText(this, getString(R.string.settings_menu_type_title) + ": " + typeName, Toast.LENGTH_SHORT).show()
        }

        // --- 3 LANGUAGE LISTENERS ---
        btnLangEn.setOnClickListener { setNewLanguage("en") }
        btnLangRu.setOnClickListener { setNewLanguage("ru") }
        btnLangKa.setOnClickListener { setNewLanguage("ka") }
    }

    /**
     * Selecting the language already stored does nothing; any other choice is saved and triggers a
     * full relaunch so the new language takes effect.
     */
    private fun setNewLanguage(lang: String) {
        if (sessionManager.getLanguage() != lang) {
            sessionManager.saveLanguage(lang)
            restartApp()
        }
    }

    /**
     * English is highlighted both for "en" and for an empty stored language, which matches the
     * English fallback in translateUi.
     */
    private fun updateLanguageButtonsState() {
        val currentLang = sessionManager.getLanguage()
        val colorActive = ColorStateList.valueOf(Color.parseColor("#00A2FF")) // Светлый Неоновый Синий
        val colorInactive = ColorStateList.valueOf(Color.parseColor("#333333")) // Темно-серый

        // Подсветка выбранной кнопки (По умолчанию EN)
        btnLangEn.backgroundTintList = if (currentLang == "en" || currentLang == "") colorActive else colorInactive
        btnLangRu.backgroundTintList = if (currentLang == "ru") colorActive else colorInactive
        btnLangKa.backgroundTintList = if (currentLang == "ka") colorActive else colorInactive
    }

    /**
     * A centred, hidden-digit field for typing a PIN.
     */
    private fun pinField(): EditText {
        val input = EditText(this)
        input.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        input.gravity = Gravity.CENTER
        input.setTextColor(Color.BLACK)
        return input
    }

    /**
     * The OK and Change PIN buttons both check the typed text against the stored PIN. OK toggles
     * the 18+ setting, Change PIN opens the new-PIN dialog, and a mismatch only shows a toast.
     */
    private fun showPinDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Parental Control")
        builder.setMessage("Enter PIN code")
        val input = pinField()
        builder.setView(input)
        builder.setPositiveButton("OK") { _, _ ->
            if (input.text.toString() == sessionManager.getParentalPin()) {
                toggleAdultSetting()
            } else {
                Toast.makeText(this, "Incorrect PIN", Toast.LENGTH_SHORT).show()
            }
        }
        // The current PIN typed in the same field opens the dialog for a new one.
        builder.setNeutralButton("Change PIN") { _, _ ->
            if (input.text.toString() == sessionManager.getParentalPin()) {
                showNewPinDialog()
            } else {
                Toast.makeText(this, "Incorrect PIN", Toast.LENGTH_SHORT).show()
            }
        }
        builder.setNegativeButton("Cancel", null)
        builder.create().show()
        // Focus is requested after show() so the PIN field is ready to receive input, including
        // from a remote.
        input.requestFocus()
    }

    /**
     * Opened only after the current PIN has been entered correctly in showPinDialog.
     */
    private fun showNewPinDialog() {
        val input = pinField()
        AlertDialog.Builder(this)
            .setTitle("Parental Control")
            .setMessage("Enter new PIN code")
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                // An empty PIN is not saved, so the old one stays.
                if (input.text.isNotEmpty()) {
                    sessionManager.setParentalPin(input.text.toString())
                    Toast.makeText(this, "PIN changed", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
        // Same as in showPinDialog: the field takes focus once the dialog is showing.
        input.requestFocus()
    }

    /**
     * The new state is the inverse of the stored value, not of the switch, so both paths in
     * setupListeners end in the same result. The app then relaunches.
     */
    private fun toggleAdultSetting() {
        val newState = !sessionManager.isAdultContentHidden()
        sessionManager.setAdultContentHidden(newState)
        switchAdult.isChecked = newState
        val msg = if (newState) "18+ Channels HIDDEN" else "18+ Channels VISIBLE"
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        restartApp()
    }

    /**
     * Clears the shared category and stream lists before relaunching, so no cached data from
     * before the change is reused. CLEAR_TOP closes any activities above an existing MainActivity
     * in the task.
     */
    private fun restartApp() {
        ChannelRepository.categories = emptyList()
        ChannelRepository.allStreams = emptyList()
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /**
     * getButton returns null until the dialog has been shown, so the button colours can only be
     * set after show().
     */
    private fun showLogoutDialog() {
        val dialog = AlertDialog.Builder(this)
            .setTitle("Logout")
            .setMessage("Are you sure you want to logout?")
            .setPositiveButton("Yes") { _, _ -> performLogout() }
            .setNegativeButton("No", null)
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE)
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes every activity in the task, so back cannot return
     * to a screen of the logged-out session.
     */
    private fun performLogout() {
        sessionManager.clearSession()
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * The stored username is shown, formatted, straight away. The request then runs
     * asynchronously, and Retrofit delivers its callbacks on the main thread. A failed call, an
     * unsuccessful status or a null userInfo keeps that first text and leaves the expiry view
     * unchanged.
     */
    private fun loadAccountInfo() {
        progressBar.visibility = View.VISIBLE
        val user = sessionManager.getUsername() ?: ""
        val pass = sessionManager.getPassword() ?: ""
        tvLogin.text = formatPhoneNumber(user)

        RetrofitClient.api.getPanelInfo(user, pass, sessionManager.getDeviceId()).enqueue(object : Callback<XtreamPanelResponse> {
            override fun onResponse(call: Call<XtreamPanelResponse>, response: Response<XtreamPanelResponse>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    val info = response.body()?.userInfo
                    if (info != null) {
                        // The limit uses deviceLimit, then maxConnections, then "1" if both are
                        // null.
                        val limitVal = info.deviceLimit ?: info.maxConnections ?: "1"
                        val prefix = getString(R.string.limit_label)
                        val limitText = "(" + prefix + ": " + limitVal + ")"
                        val rawId = info.username ?: user
                        val safeId = formatPhoneNumber(rawId)
                        val fullString = "$safeId   $limitText"
                        val spannable = SpannableString(fullString)

                        // safeId only ever holds digits and hyphens, so the first "(" is the one
                        // opening limitText. In "555-12-34-56   (<label>: 2)" the spans grey the
                        // text from "(" to the end, shrink it to 85% and set it to normal style.
                        val startIndex = fullString.indexOf("(")
                        if (startIndex != -1) {
                            spannable.setSpan(ForegroundColorSpan(Color.parseColor("#A0A0A0")), startIndex, fullString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            spannable.setSpan(RelativeSizeSpan(0.85f), startIndex, fullString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            spannable.setSpan(StyleSpan(android.graphics.Typeface.NORMAL), startIndex, fullString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        tvLogin.text = spannable

                        // An empty value, null, the text "null" or "0" all count as no expiry and
                        // show the unlimited text.
                        var expText = getString(R.string.unlimited_text)
                        val expDate = info.expDate
                        if (!expDate.isNullOrEmpty() && expDate != "null" && expDate != "0") {
                            // Falls back to the raw value when it can't be parsed
                            expText = expDate
                            try {
                                // A positive whole number is read as seconds since the epoch,
                                // multiplied by 1000 for Date. Anything else is parsed as
                                // yyyy-MM-dd, using only the part before the first space.
                                val timestamp = expDate.trim().toLongOrNull()
                                if (timestamp != null && timestamp > 0) {
                                    val date = Date(timestamp * 1000L)
                                    expText = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date)
                                } else {
                                    val cleanDate = if (expDate.contains(" ")) expDate.split(" ")[0] else expDate
                                    val parser = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                                    val date = parser.parse(cleanDate)
                                    if (date != null) expText = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date)
                                }
                            } catch (e: Exception) { }
                        }
                        tvExpDate.text = expText
                    }
                }
            }
            // On network failure only the spinner is hidden; the login text set before the call
            // stays.
            override fun onFailure(call: Call<XtreamPanelResponse>, t: Throwable) { progressBar.visibility = View.GONE }
        })
    }

    /**
     * Each sidebar entry starts its screen and finishes this one, so settings does not stay in the
     * back stack. The settings entry has no listener here.
     */
    private fun setupSidebar() {
        btnSideLive.setOnClickListener { startActivity(Intent(this, MainActivity::class.java)); finish() }
        btnSideMovies.setOnClickListener { startActivity(Intent(this, MoviesActivity::class.java)); finish() }
        btnSideSeries.setOnClickListener { startActivity(Intent(this, SeriesActivity::class.java)); finish() }
    }

    /**
     * Back goes to MainActivity only when a sidebar item has focus. From anywhere else it first
     * moves focus to the settings entry and consumes the key, so leaving from a settings row takes
     * two presses. Other keys go to the default handler.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (btnSideLive.hasFocus() || btnSideMovies.hasFocus() || btnSideSeries.hasFocus() || btnSideSettings.hasFocus()) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
                return true
            }
            btnSideSettings.requestFocus()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
