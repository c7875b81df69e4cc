/*
 * Immutable record of a server or channel group; its sortId then id set display order among
 * groups.
 */
package com.talravik.net;

/** A server or channel group. */
public final class Group {
    public final int id;
    public final String name;
    public final long iconId;
    public final int sortId;

    public Group(int id, String name, long iconId, int sortId) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        this.sortId = sortId;
    }
}
