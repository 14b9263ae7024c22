package com.ralronia.aegis.core.messages

import android.widget.NumberPicker
import kotlin.jvm.internal.Ref

/**
 * Listener to listen to picker val change and store it
 */
internal class PositionPickerListener(
    private val pos: Ref.IntRef,
) : NumberPicker.OnValueChangeListener {

    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        // Records the latest picker value in the caller-owned ref. oldVal is not needed.
        pos.element = newVal
    }
}
