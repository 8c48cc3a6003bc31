/*
 * Allocates two parallel arrays of equal length, one for values and one for ThreadContextElement
 * handlers, both sized by the size argument.
 */
package app.coroutine;

import kotlinx.coroutines.ThreadContextElement;

public final class SlotArrays {
    public final Object[] values;
    public final ThreadContextElement[] handlers;

    public SlotArrays(int size, kotlin.coroutines.CoroutineContext context) {
        super();
        this.values = new Object[size];
        this.handlers = new ThreadContextElement[size];
    }
}
