/*
 * Holds one user-reported issue and renders it as the report field of a playback report.
 */
package com.ralronia.aegis.core.report

import org.json.JSONObject

/**
 * Value type compared on category and problem. toString renders both as JSON string fields, escaped.
 */
internal class ErrorReport(private val category: String, private val problem: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ErrorReport) return false
        if (category != other.category) return false
        if (problem != other.problem) return false
        return true
    }

    override fun hashCode(): Int {
        var result = category.hashCode()
        // Combines the same two fields that equals compares, so equal reports hash equally.
        result = 31 * result + problem.hashCode()
        return result
    }

    override fun toString(): String {
        // JSONObject.quote adds the surrounding quotes itself, so a category of a"b is written as
        // "a\"b".
        return "{\"category\":" + JSONObject.quote(category) + ",\"problem\":" + JSONObject.quote(problem) + "}"
    }
}
