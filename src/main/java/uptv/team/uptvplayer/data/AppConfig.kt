package uptv.team.uptvplayer.data

object AppConfig {

    /**
     * Mutable, so the server address can be changed at runtime.
     */
    var SERVER_URL: String = "http://media.example"

    const val UPDATE_URL = "https://raw.githubusercontent.com/example-user/example-config/refs/heads/main/update.json"

}
