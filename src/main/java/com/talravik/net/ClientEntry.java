/*
 * Mutable record of one connected client, holding its identity, current channel, group ids, and
 * voice and away state; every field is public and set directly, and only the id is fixed at
 * construction.
 */
package com.talravik.net;

/** A connected client. */
public final class ClientEntry {
    public final int id; // client id on this server
    public String nickname;
    public String uniqueId = "";
    public int channelId;
    public int type; // 1 = query client
    public int talkPower;
    /**
     * Starts as an empty array rather than null, so a new entry has no group assignments to
     * iterate.
     */
    public int[] serverGroupIds = new int[0];
    public int channelGroupId;
    public String platform = "";
    public String version = "";
    public long idleTimeMs;
    public String description = "";

    public boolean talking;
    public boolean inputMuted;
    public boolean outputMuted;
    public boolean away;
    public String awayMessage = "";
    public boolean channelCommander;

    public boolean self;

    public boolean isQuery() {
        return type == 1;
    }

    public ClientEntry(int id, String nickname) {
        this.id = id;
        this.nickname = nickname;
    }
}
