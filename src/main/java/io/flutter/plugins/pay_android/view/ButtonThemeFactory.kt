/*
 * Maps a button theme name to an integer code: "light" gives 2, while "dark" and any other string
 * give 1.
 */
package io.flutter.plugins.pay_android.view

internal class ButtonThemeFactory {
    companion object {
        fun fromString(buttonThemeString: String): Int =
            when (buttonThemeString) {
                "dark" -> 1
                "light" -> 2
                else -> 1
            }
    }
}
