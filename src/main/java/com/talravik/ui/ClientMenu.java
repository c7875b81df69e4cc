/*
 * Builds a fresh popup menu for one client row, wiring each item straight to a callback on the
 * supplied actions object, with the client captured when the menu is built. Other users get chat,
 * poke, kick, ban and a mute toggle, then connection info and a move item. The local user's row
 * gets a disabled label in place of those actions and keeps only connection info.
 */
package com.talravik.ui;

import com.talravik.net.ClientEntry;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** The right-click menu for a client in the server tree: its actions, then the info items. */
final class ClientMenu {
    private ClientMenu() {}

    /**
     * @param self whether this is the local user's row; chat, poke, kick, ban, mute and move are
     *             omitted there
     */
    static JPopupMenu build(ClientEntry client, boolean self, ServerTreePanel.Actions actions) {
        JPopupMenu menu = new JPopupMenu();
        if (!self) {
            JMenuItem chat = new JMenuItem("Open text chat", Icons.of("PLAYER_CHAT"));
            chat.addActionListener(e -> actions.openPrivateChat(client));
            menu.add(chat);

            JMenuItem poke = new JMenuItem("Poke", Icons.of("POKE"));
            poke.addActionListener(e -> actions.pokeClient(client));
            menu.add(poke);

            menu.addSeparator();
            JMenuItem kickChannel = new JMenuItem("Kick Client from Channel", Icons.of("KICK_FROM_CHANNEL"));
            kickChannel.addActionListener(e -> actions.kickClientFromChannel(client));
            menu.add(kickChannel);
            JMenuItem kickServer = new JMenuItem("Kick Client from Server", Icons.of("KICK_FROM_SERVER"));
            kickServer.addActionListener(e -> actions.kickClientFromServer(client));
            menu.add(kickServer);
            JMenuItem ban = new JMenuItem("Ban Client", Icons.of("BAN_CLIENT"));
            ban.addActionListener(e -> actions.banClient(client));
            menu.add(ban);

            // The mute state is read once here, so the label and icon show the state at the moment
            // the menu opens; a menu has to be rebuilt rather than reused to show a changed state.
            boolean muted = actions.isClientLocallyMuted(client.id);
            JMenuItem mute = new JMenuItem(muted ? "Unmute client" : "Mute client",
                    Icons.of(muted ? "PLAYER_ON" : "INPUT_MUTED"));
            mute.addActionListener(e -> actions.toggleClientMute(client));
            menu.add(mute);
        } else {
            // Disabled, so it shows as a caption and fires nothing.
            JMenuItem label = new JMenuItem("This is you", Icons.of("PLAYER_OFF"));
            label.setEnabled(false);
            menu.add(label);
        }

        // Reached on both branches, so every row, including the local user's, offers connection
        // info.
        menu.addSeparator();
        JMenuItem info = new JMenuItem("Connection Info", Icons.of("INFO"));
        info.addActionListener(e -> actions.showConnectionInfo(client));
        menu.add(info);

        if (!self) {
            menu.addSeparator();
            JMenuItem moveHere = new JMenuItem("Move Client to own Channel", Icons.of("MOVE_CLIENT_TO_OWN_CHANNEL"));
            moveHere.addActionListener(e -> actions.moveClientToOwnChannel(client));
            menu.add(moveHere);
        }
        return menu;
    }
}
