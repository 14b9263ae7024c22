package com.ralronia.aegis.ui.view.internal

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Lightweight adapter that bridges a Kotlin function [handler] into an Android [Observer].
 *
 * Used internally for attaching reactive callbacks to [LiveData] or similar
 * observable sources without manually implementing anonymous observer classes.
 *
 * Delegates both [onChanged] calls and equality semantics directly to the
 * underlying [ValueHandler] function.
 */
internal class ObserverAdapter(
    private val handler: ValueHandler
) : Observer<Any?>, FunctionAdapter {

    override fun onChanged(t: Any?) {
        handler.invoke(t)
    }

    override fun getFunctionDelegate(): Function<*>
        = handler

    /**
     * Two adapters are equal when they wrap equal handlers, so a new adapter can match one already
     * registered. hashCode follows the handler to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*>) {
            return other is FunctionAdapter && handler == other.functionDelegate
        }
        return false
    }

    override fun hashCode(): Int {
        return handler.hashCode()
    }
}
