// Stand-in for the protocol library, written for this client: only what the client calls.
package com.github.manevolent.ts3j.event;

/** Receives the events of a socket; every method does nothing unless overridden. */
public interface TS3Listener {

    default void onClientJoin(ClientJoinEvent e) { }
    default void onClientLeave(ClientLeaveEvent e) { }
    default void onClientMoved(ClientMovedEvent e) { }
    default void onClientChanged(ClientUpdatedEvent e) { }
    default void onChannelCreate(ChannelCreateEvent e) { }
    default void onChannelDeleted(ChannelDeletedEvent e) { }
    default void onChannelEdit(ChannelEditedEvent e) { }
    default void onChannelMoved(ChannelMovedEvent e) { }
    default void onChannelSubscribed(ChannelSubscribedEvent e) { }
    default void onChannelUnsubscribed(ChannelUnsubscribedEvent e) { }
    default void onServerEdit(ServerEditedEvent e) { }
    default void onServerGroupClientAdded(ServerGroupClientAddedEvent e) { }
    default void onServerGroupClientDeleted(ServerGroupClientDeletedEvent e) { }
    default void onClientChannelGroupChanged(ClientChannelGroupChangedEvent e) { }
    default void onChannelList(ChannelListEvent e) { }
    default void onServerGroupList(ServerGroupListEvent e) { }
    default void onChannelGroupList(ChannelGroupListEvent e) { }
    default void onTextMessage(TextMessageEvent e) { }
    default void onClientPoke(ClientPokeEvent e) { }
    default void onUnknownEvent(UnknownTeamspeakEvent e) { }
    default void onDisconnected(DisconnectedEvent e) { }
}
