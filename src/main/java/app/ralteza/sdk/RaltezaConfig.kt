package app.ralteza.sdk

/**
 * Initialization config.
 */
public data class RaltezaConfig(
    /** Your public Ralteza app id. */
    val appId: String,
    /** Ralteza API base URL. */
    val apiUrl: String,
)
