package com.ralronia.aegis.core.messages

import java.io.Serializable
import java.nio.file.FileSystemException
import java.nio.file.Path
import java.util.ArrayList

internal class ExceptionCollector {

    /**
     * Holds either a Toolkit or an ArrayList. collect casts to ArrayList, so only the no-arg
     * constructor supports it.
     */
    val items: Serializable
    var path: Comparable<*>? = null
    var count = 0

    constructor(toolkit: Toolkit, versionName: String, count: Int) {
        items = toolkit
        path = versionName
        this.count = count
    }

    constructor() {
        items = ArrayList<Exception>()
    }

    /**
     * Collects [exception], keeping at most 64 of them.
     * When a path is set, the exception is wrapped in a [FileSystemException] for that path.
     *
     * @param exception exception
     */
    @Suppress("UNCHECKED_CAST")
    fun collect(exception: Exception) {
        // Counts every call, including exceptions dropped beyond the 64 cap.
        count++
        val collected = items as ArrayList<Exception>
        if (collected.size < 64) {
            var e = exception
            // path must be null or a Path when collect runs, or this cast throws.
            val currentPath = path as Path?
            if (currentPath != null) {
                e = FileSystemException(currentPath.toString()).initCause(exception) as FileSystemException
            }
            collected.add(e)
        }
    }

    class Toolkit : Serializable

}
