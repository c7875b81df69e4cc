// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

import java.util.Map;

/** {@code notifycliententerview}: a client came into view. */
public class ClientJoinEvent extends BaseEvent {

    public ClientJoinEvent(Map<String, String> map) {
        super(map);
    }

    public int getClientId() { return getInt("clid"); }
    public String getClientNickname() { return get("client_nickname"); }
    public int getClientTargetId() { return getInt("ctid"); }
    public int getClientTalkPower() { return getInt("client_talk_power"); }
    public boolean isClientInputMuted() { return getBoolean("client_input_muted"); }
    public boolean isClientOutputMuted() { return getBoolean("client_output_muted"); }
    public boolean isClientAway() { return getBoolean("client_away"); }
    public String getUniqueClientIdentifier() { return get("client_unique_identifier"); }
    public String getClientServerGroups() { return get("client_servergroups"); }
    public int getClientChannelGroupId() { return getInt("client_channel_group_id"); }
}
