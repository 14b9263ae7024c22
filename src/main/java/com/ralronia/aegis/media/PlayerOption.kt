/*
 * Carries the metadata and configuration passed to the player for one media item.
 */
package com.ralronia.aegis.media

import com.ralronia.aegis.core.meta.PlayerConfig

/**
 * Every nullable field has a non-null default, so omitted fields are empty values, not null.
 */
data class PlayerOption (
    val mediaId: String? = "",
    val title: String? = "",
    val duration: Long? = 0,
    val aspectRatio: Double? = 0.0,
    val audioOnly: Boolean = false,
    var chapters: ArrayList<Chapter>? = arrayListOf(),
    var captions: ArrayList<Caption>? = arrayListOf(),
    var posters: ArrayList<Posters>? = arrayListOf(),
    val playerConfig: PlayerConfig?= PlayerConfig(),
    val scrubbingPreviewUrl: String? = ""
)
