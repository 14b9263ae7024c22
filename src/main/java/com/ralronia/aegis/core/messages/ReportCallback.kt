package com.ralronia.aegis.core.messages

import android.os.Handler
import android.os.Message
import android.util.Log
import com.ralronia.aegis.core.request.RequestHandler
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

internal class ReportCallback(
    private val payload: Any,
    private val kind: Int = 0
) : Handler.Callback {

    override fun handleMessage(msg: Message): Boolean {
        when(kind) {
            0 -> {
                // Kind 0 expects payload to be a String holding the JSON body. The post and the
                // reading of its response are guarded: an IOException (no network, server
                // unreachable) is logged rather than thrown on the looper thread.
                try {
                    val debuggingUrl = URL("https://api.example/api/playback/report")
                    val connection = debuggingUrl.openConnection() as HttpURLConnection
                    connection.doOutput = true
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json")
                    // The body is written and closed before the response is read.
                    val output = OutputStreamWriter(connection.outputStream)
                    output.write(payload as String)
                    output.flush()
                    output.close()
                    connection.connect()
                    val responseCode = connection.responseCode
                    val responseMessage = connection.responseMessage

                    Log.e("Utils", "Response ${RequestHandler.readResponse(connection)}")
                } catch (e: IOException) {
                    Log.e("Utils", "Response $e")
                }
            }
        }
        // True marks the message as handled.
        return true
    }
}
