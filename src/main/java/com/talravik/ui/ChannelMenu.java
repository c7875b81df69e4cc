package com.talravik.ui;

import com.talravik.net.ChannelNode;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The right-click menu for a channel, with its subscription entries:
 * <ul>
 *   <li>subscribed here → "Unsubscribe from Channel"; otherwise → "Subscribe to Channel";</li>
 *   <li>if the channel has children: "Subscribe to Channel Family" while some descendant is
 *       not yet subscribed, and "Unsubscribe from Channel Family" while any descendant is.</li>
 * </ul>
 * {@code Icons.ofAny} tries several icon names for each entry.
 */
final class ChannelMenu {

    private ChannelMenu() {}

    /**
     * Menu order: Join, a separator, the subscription entries and their trailing separator, then
     * Browse files.
     */
    static JPopupMenu build(ChannelNode channel, ServerTreePanel.Actions actions) {
        JPopupMenu menu = new JPopupMenu();

        JMenuItem join = new JMenuItem("Join channel", Icons.of("CHANNEL_SWITCH"));
        join.addActionListener(e -> actions.joinChannel(channel.id));
        menu.add(join);

        menu.addSeparator();

        addSubscriptionItems(menu, channel, actions);

        JMenuItem files = new JMenuItem("Browse files", Icons.of("FILETRANSFER"));
        files.addActionListener(e -> actions.browseFiles(channel));
        menu.add(files);
        return menu;
    }

    private static void addSubscriptionItems(JPopupMenu menu, ChannelNode channel,
                                             ServerTreePanel.Actions actions) {
        // Subscribe here / unsubscribe here are mutually exclusive — exactly one applies.
        if (channel.subscribed) {
            // The second flag selects the channel alone (false) or its family (true). The third
            // flag subscribes (true) or unsubscribes (false).
            add(menu, "Unsubscribe from Channel",
                    () -> actions.setChannelSubscribed(channel, false, false),
                    "UNSUBSCRIBE_FROM_CHANNEL");
        } else {
            add(menu, "Subscribe to Channel",
                    () -> actions.setChannelSubscribed(channel, false, true),
                    "SUBSCRIBE_TO_CHANNEL");
        }

        // The family entries are only shown when the channel has children.
        if (!channel.children.isEmpty()) {
            // Both family entries show together when some descendants are subscribed and others
            // are not.
            if (!channel.allSubscribed()) {
                add(menu, "Subscribe to Channel Family",
                        () -> actions.setChannelSubscribed(channel, true, true),
                        "SUBSCRIBE_TO_CHANNEL_FAMILY", "SUBSCRIBE_TO_ALL_CHANNELS");
            }
            if (channel.anySubscribed()) {
                add(menu, "Unsubscribe from Channel Family",
                        () -> actions.setChannelSubscribed(channel, true, false),
                        "UNSUBSCRIBE_FROM_CHANNEL_FAMILY", "UNSUBSCRIBE_FROM_ALL_CHANNELS");
            }
        }

        // This trailing separator divides the subscription entries from Browse files.
        menu.addSeparator();
    }

    private static void add(JPopupMenu menu, String text, Runnable action, String... iconKeys) {
        JMenuItem item = new JMenuItem(text, Icons.ofAny(iconKeys));
        item.addActionListener(e -> action.run());
        menu.add(item);
    }
}
