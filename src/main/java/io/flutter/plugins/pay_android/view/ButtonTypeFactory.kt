/*
 * Maps a button type name to a code from 1 to 8 in this order: buy, book, checkout, donate, order,
 * pay, subscribe, plain. Matching is case-sensitive, so "Pay" or an unknown name gives 1, the code
 * for "buy".
 */
package io.flutter.plugins.pay_android.view

internal class ButtonTypeFactory {
    companion object {
        fun fromString(buttonTypeString: String): Int =
            when (buttonTypeString) {
                "buy" -> 1
                "book" -> 2
                "checkout" -> 3
                "donate" -> 4
                "order" -> 5
                "pay" -> 6
                "subscribe" -> 7
                "plain" -> 8
                else -> 1
            }
    }
}
