/*
 * Lock-free queue of tasks that several consumers can take from, extended to remove the first task
 * matching a given TaskMode.
 */
package kotlinx.coroutines.scheduling

import kotlinx.coroutines.internal.LockFreeTaskQueue

/**
 * Unbounded queue for [Task].
 */
internal class GlobalQueue : LockFreeTaskQueue<Task>(singleConsumer = false) {
    /**
     * Returns the first task with the given mode,
     * or `null` if such task is not found.
     */
    fun removeFirstWithModeOrNull(mode: TaskMode): Task? {
        return removeFirstOrNullIf { it.mode == mode }
    }
}
