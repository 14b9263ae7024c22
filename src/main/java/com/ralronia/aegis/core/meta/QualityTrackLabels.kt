package com.ralronia.aegis.core.meta

/**
 * Quality menu labelling from `playerConfig.options.qualityTrackLabels`: the separator placed
 * around an appended label, and the label types applied in order.
 */
data class QualityTrackLabels(
    val suffix: String,
    val labelTypes: List<String>?,
)
