package uptv.team.uptvplayer.data

object AppConfig {

    /**
     * Mutable, so the server address can be changed at runtime.
     */
    var SERVER_URL: String = "http://media.example"

    /**
     * Where the update file is read; mutable like SERVER_URL.
     */
    var UPDATE_URL = "https://raw.githubusercontent.com/example-user/example-config/refs/heads/main/update.json"

}
