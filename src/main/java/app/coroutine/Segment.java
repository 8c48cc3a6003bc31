package app.coroutine;

import kotlinx.coroutines.NotCompleted;
import kotlinx.coroutines.internal.ConcurrentLinkedListNode;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * getSlotCount() must stay below 65536, or cleaned slots would spill into the pointer bits.
 */
public abstract class Segment extends ConcurrentLinkedListNode<Segment> implements NotCompleted {
    public static final AtomicIntegerFieldUpdater pointersUpdater = AtomicIntegerFieldUpdater.newUpdater(Segment.class, "cleanedAndPointers$volatile");
    // Looked up by name through pointersUpdater; pointers are kept in the bits above 16, cleaned slots below
    private volatile int cleanedAndPointers$volatile;
    public final long id;

    public Segment(long id, Segment prev, int pointers) {
        super(prev);
        this.id = id;
        // Starts with the given pointers and no cleaned slots; e.g. 2 pointers store 131072.
        this.cleanedAndPointers$volatile = pointers << 16;
    }

    public abstract void cleanSlot(int index, kotlin.coroutines.CoroutineContext context);

    public abstract int getSlotCount();

    /**
     * The word equals getSlotCount() only when no pointer is held and every slot is cleaned.
     */
    @Override
    public final boolean isRemoved() {
        return pointersUpdater.get(this) == getSlotCount() && getNext() != null;
    }

    /**
     * Reaching the slot count here means the last slot was cleaned while no pointer is held.
     */
    public final void markSlotCleaned() {
        if (pointersUpdater.incrementAndGet(this) == getSlotCount()) {
            remove();
        }
    }

    /**
     * Drops one pointer (1 << 16); true when that leaves no pointers, all slots cleaned and getNext()
     * non-null.
     */
    public final boolean releasePointer() {
        return pointersUpdater.addAndGet(this, -65536) == getSlotCount() && getNext() != null;
    }

    /**
     * Retries the CAS until one pointer is added; fails only once no pointer is held, all slots
     * are cleaned and getNext() is non-null.
     */
    public final boolean tryAcquirePointer() {
        int current;
        while (true) {
            AtomicIntegerFieldUpdater atomicIntegerFieldUpdater = pointersUpdater;
            current = atomicIntegerFieldUpdater.get(this);
            if (current == getSlotCount()) {
                if (getNext() != null) {
                    return false;
                }
            }
            if (atomicIntegerFieldUpdater.compareAndSet(this, current, current + 65536)) {
                return true;
            }
        }
    }
}
