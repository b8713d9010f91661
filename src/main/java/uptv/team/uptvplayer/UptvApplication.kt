package uptv.team.uptvplayer

import android.app.Application
import androidx.work.Configuration

/**
 * WorkManager initialises on demand from this configuration (there is no manifest merger to
 * register its startup provider).
 */
class UptvApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
