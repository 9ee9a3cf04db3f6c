/*
 * Lets a sender notify receivers without keeping them alive. Each slot pairs a weak reference to
 * its receiver with an action. emit() iterates a copy-on-write list, so slots can be added or
 * removed during an emit. A slot whose receiver has been collected is removed when emit reaches
 * it.
 */
package com.brilefen.utils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Calls each connected slot with its receiver and the emitted value, on the emitting thread.
 * Receivers are held weakly; a slot whose receiver is gone is dropped.
 */
public class Signal<T> {
    private static class Slot<T> {
        private final WeakReference<Object> receiver;
        private final BiConsumer<Object, T> action;

        private Slot(Object receiver, BiConsumer<Object, T> action) {
            this.receiver = new WeakReference<>(receiver);
            this.action = action;
        }
    }

    private final List<Slot<T>> slots = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <R> void connect(R receiver, BiConsumer<R, T> action) {
        // The cast hides R; the action is only ever called with the receiver it was connected
        // with.
        slots.add(new Slot<>(receiver, (BiConsumer<Object, T>) action));
    }

    public <R> void connect(R receiver, Consumer<R> action) {
        connect(receiver, (BiConsumer<R, T>) (r, value) -> action.accept(r));
    }

    public void disconnect(Object receiver) {
        // Compares by identity and removes every slot that receiver has.
        slots.removeIf(slot -> slot.receiver.get() == receiver);
    }

    public void emit(T value) {
        for (Slot<T> slot : slots) {
            Object receiver = slot.receiver.get();
            if (receiver == null)
                slots.remove(slot);
            else
                slot.action.accept(receiver, value);
        }
    }
}
