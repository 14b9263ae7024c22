/*
 * Wraps an action so that rapid calls collapse into one run after delayMillis. Each call stores
 * the latest element in the shared ref, and the pending coroutine then acts on whatever element
 * was stored last.
 */
package com.ralronia.aegis.core.messages

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DebouncedLauncher<T>(
    private val elementRef: Ref.ObjectRef<T?>,
    private val jobRef: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val delayMillis: Long,
    private val action: (T) -> Unit
) : (T) -> Unit {
    override fun invoke(element: T) {
        elementRef.element = element
        // A job is launched only if none exists or the previous one has completed; calls made
        // while it waits only replace the element.
        if (jobRef.element == null || jobRef.element?.isCompleted == true) {
            jobRef.element = scope.launch {
                delay(delayMillis)
                @Suppress("UNCHECKED_CAST")
                action(elementRef.element as T)
            }
        }
    }
}
