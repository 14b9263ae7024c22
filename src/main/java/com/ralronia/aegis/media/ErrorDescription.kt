/*
 * Turns a numeric playback error code into user-facing text, grouping codes that share an
 * explanation into fixed English messages. Codes outside these groups build their text from
 * ErrorMsgProvider lookups plus either a retry hint or the raw errorMsg, depending on membership
 * in RetryableErrorCodes.
 */
package com.ralronia.aegis.media

import com.ralronia.aegis.core.messages.ErrorMsgProvider
import com.ralronia.aegis.core.report.RetryableErrorCodes

data class ErrorDescription(@JvmField val errorCode: Int, @JvmField val errorMsg: String, @JvmField val httpStatusCode: Int) {

    /**
     * Every fixed message starts with "Error: <code>. ", so code 4102 yields "Error: 4102. Offline
     * downloaded video not found...".
     */
    fun getDisplayErrorMessage(): String {
        val codeStr = "Error: $errorCode. "
        return when (errorCode) {
            // Codes 1201 and 1202 share the USB debugging message.
            1201,
            1202 -> {
                "${codeStr}Please make sure USB debugging is disabled. In " +
                        "\"Settings > System > Advanced > Developer options > Turn off USB debugging\""
            }
            // Any of these codes maps to the same secure playback compatibility text; adding a
            // code here moves it out of the generic fallback.
            1220,
            1250,
            1253,
            2021,
            2022,
            6155,
            6156,
            6157,
            6161,
            6166,
            6172,
            6177,
            6178,
            6181,
            6186,
            6190,
            6196 -> {
                "${codeStr}Phone is not compatible for secure playback. Kindly update your OS, " +
                        "restart the phone and app. If still not corrected, factory reset can be tried if possible."
            }
            // This group and the next produce identical text, so moving a code between them
            // changes nothing visible.
            2013,
            2018 -> {
                "${codeStr}Please go back and retry the playback Or refresh the app."
            }
            2049,
            2100,
            2102 -> {
                "${codeStr}Please go back and retry the playback Or refresh the app."
            }
            4101 -> {
                "${codeStr}Invalid video parameters. For assistance, please contact the " +
                        "app developer."
            }
            4102 -> {
                "${codeStr}Offline downloaded video not found. Please make sure the " +
                        "video was downloaded successfully and not deleted."
            }
            // Connectivity codes ask the user to check the network and retry.
            5110,
            5114,
            5124,
            5130 -> {
                "${codeStr}Please check your internet connection and tap to retry"
            }
            5113,
            5123,
            5152 ->{
                "${codeStr}Temporary service error. This should automatically resolve quickly. Please try playback again."
            }
            5154 ->{
                "${codeStr}Please reset your network settings and try again. Unable to " +
                        "establish connection."
            }
            5155 ->{
                "${codeStr}License url failure."
            }
            // Both codes point to downloaded files removed from storage.
            5160,
            5161 ->{
                "${codeStr}Downloaded media files have been accidentally deleted by some other app in your mobile. Please download the video again and do not use cleaner apps."
            }
            5162 ->{
                "${codeStr}Unable to access media file at resource. Please verify " +
                        "resource is correct and try again."
            }
            // Decoding failures suggest restarting phone and app before retrying.
            6101,
            6120,
            6122 ->{
                "${codeStr}Please try restarting your phone and the mobile app. Then " +
                        "retry the video playback. Error decoding video file."
            }
            6102 ->{
                "${codeStr}Offline video download is not yet complete or it has failed. " +
                        "Please retry and make sure it is successfully downloaded."
            }
            6187 ->{
                "${codeStr}Downloaded video has expired. Kindly download the video again and check."
            }
            6197,
            6198 ->{
                "${codeStr}DRM error. Please try the video playback after restarting the phone and app."
            }
            else -> {
                // Reached only by codes not listed above, so the text depends on runtime lookups
                // and errorMsg rather than a fixed string.
                StringBuilder().apply {
                    // Appends the ERROR_OCCURRED text, ": " and the code; e.g. code 9999 with
                    // errorMsg "timeout", not retryable, gives "<ERROR_OCCURRED text>: 9999
                    // timeout".
                    append(ErrorMsgProvider.peekInstance()?.getMessage("ERROR_OCCURRED", " An error occurred")).append(": ").append(errorCode)
                    // codes in this list get a retry hint instead of the raw error message
                    if (RetryableErrorCodes.instance.codes.contains(errorCode)){
                        // Codes in RetryableErrorCodes show only the retry text, and errorMsg is dropped.
                        append(ErrorMsgProvider.peekInstance()?.getMessage("TAP_TO_RETRY", " Tap to retry"))
                    } else {
                        // The space separates the code from errorMsg, which is passed through
                        // unchanged.
                        append(" ").append(errorMsg)
                    }
                }.toString()
            }
        }
    }

    /**
     * Compact debug form including the HTTP status, e.g. "[5110, timeout, 0]".
     */
    override fun toString(): String = "[$errorCode, $errorMsg, $httpStatusCode]"
}
