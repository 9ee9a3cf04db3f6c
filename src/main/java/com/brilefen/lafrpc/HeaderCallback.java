package com.brilefen.lafrpc;

import java.util.Map;

/**
 * make() supplies the headers of each outgoing call; auth() decides on the serving end whether a
 * call with those headers runs.
 */
public interface HeaderCallback {
    Map<String, Object> make(String method);

    boolean auth(String method, Map<String, Object> headers);
}
