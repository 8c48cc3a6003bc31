package app.coroutine;

import B1.m0;

/**
 * Parallel arrays of equal length; values[i] pairs with handlers[i].
 */
public final class SlotArrays {
    public final Object[] values;
    public final m0[] handlers;

    public SlotArrays(int size, i1.h_2 context) {
        super();
        this.values = new Object[size];
        this.handlers = new m0[size];
    }
}
