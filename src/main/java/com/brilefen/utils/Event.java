package com.brilefen.utils;

/**
 * A one-shot event between threads: send() hands a value to take(), set() fires it without one.
 */
public class Event<T> {
    private boolean isSet;
    private T value;

    public synchronized void send(T value) {
        this.value = value;
        isSet = true;
        notifyAll();
    }

    public void set() {
        send(null);
    }

    public synchronized boolean isSet() {
        return isSet;
    }

    /**
     * Waits until the event is sent and returns its value.
     */
    public synchronized T take() throws InterruptedException {
        while (!isSet)
            wait();
        return value;
    }
}
