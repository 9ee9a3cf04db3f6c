package com.brilefen.lafdup.ui;

import java.util.Date;

/**
 * One entry of the clipboard history: text that came from another device or went out to them.
 */
public class Action {
    public enum Type {
        Incoming,
        Outgoing
    }

    private final Type type;
    private final Date date;
    private final String text;

    public Action(Type type, Date date, String text) {
        this.type = type;
        this.date = date;
        this.text = text;
    }

    public Type getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }
}
