package com.ralronia.aegis.core.meta

/**
 * Caption look from the meta's `playerConfig.options.captionGlobalStyles`, as [MetaParser] builds
 * it: colours as given (parsed by the view), paddings in px in the order [MetaParser.parsePadding]
 * returns, the text size from `captionMaxFont` and the line spacing from `captionScaleFactor`.
 */
data class CaptionStyle(
    val foregroundColor: String?,
    val backgroundColor: String?,
    val paddingLeft: Float,
    val paddingTop: Float,
    val paddingRight: Float,
    val paddingBottom: Float,
    val textSize: Float,
    val lineSpacing: Float,
)
