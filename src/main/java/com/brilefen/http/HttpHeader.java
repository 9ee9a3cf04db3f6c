/*
 * One header: a name and a value, both fixed at construction.
 */
package com.brilefen.http;

public class HttpHeader {
    public final String name;
    public final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
