/*
 * A server handle: a started event, a success flag, serveForever and close.
 */
package com.brilefen.lafrpc;

import com.brilefen.utils.Event;

public interface Server {
    void close();

    boolean isSuccess();

    Event getStartedEvent();

    void serveForever() throws InterruptedException;
}
