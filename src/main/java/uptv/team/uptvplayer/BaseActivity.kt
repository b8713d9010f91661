package uptv.team.uptvplayer

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import uptv.team.uptvplayer.data.SessionManager

/**
 * Every screen after login shows the saved language, applied before any layout is inflated.
 */
open class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale(SessionManager(newBase).getLanguage().ifEmpty { "en" }))
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }
}
