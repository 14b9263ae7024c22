/*
 * Holds a chapter title and start time text; Serializable for Java serialization.
 */
package com.ralronia.aegis.media

import java.io.Serializable

data class Chapter(var title : String, var startTime : String) : Serializable
