package app.ralteza.sdk

/** Display model for a server-driven notification button. */
public data class RaltezaButton(
    val id: String,
    val label: String,
    val deepLink: String?,
)
