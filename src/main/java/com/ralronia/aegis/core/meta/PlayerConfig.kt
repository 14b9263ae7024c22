package com.ralronia.aegis.core.meta

/**
 * Player configuration from the meta's `playerConfig.options`. The no-argument form carries the
 * default settings, used when the meta cannot be parsed.
 */
data class PlayerConfig(
    val id: String? = "",
    val theme: String? = "",
    val playerSettings: PlayerSettings? = PlayerSettings(),
)
