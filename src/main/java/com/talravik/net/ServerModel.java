package com.talravik.net;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server's channel tree, client list, and group catalogue. All access is synchronized on the
 * instance. Node references are stable - nodes are mutated, never replaced.
 */
public final class ServerModel {

    /**
     * Insertion order decides ties: the fallback sibling order in buildTree, and which match wins
     * in the find methods.
     */
    private final Map<Integer, ChannelNode> channels = new LinkedHashMap<>();
    private final Map<Integer, ClientEntry> clients = new LinkedHashMap<>();
    private final Map<Integer, Group> serverGroups = new LinkedHashMap<>();
    private final Map<Integer, Group> channelGroups = new LinkedHashMap<>();
    /**
     * Kept across clear(); setServerName ignores null and empty names, so this default stays until
     * a real name arrives.
     */
    private String serverName = "TeamSpeak Server";

    public synchronized void clear() {
        channels.clear();
        clients.clear();
        serverGroups.clear();
        channelGroups.clear();
    }

    // --- Groups -----------------------------------------------------------

    public synchronized void putServerGroup(Group group) {
        // Groups without a name are dropped, so a stored group always yields a non-null name.
        if (group != null && group.name != null) {
            serverGroups.put(group.id, group);
        }
    }

    public synchronized void putChannelGroup(Group group) {
        if (group != null && group.name != null) {
            channelGroups.put(group.id, group);
        }
    }

    /** The channel group with the given id, or null. */
    public synchronized Group channelGroup(int id) {
        return channelGroups.get(id);
    }

    /** Name of the channel group with the given id, or null if unknown. */
    public synchronized String channelGroupName(int id) {
        Group g = channelGroups.get(id);
        return g == null ? null : g.name;
    }

    /**
     * Server-group entries for a client's assignment ids, sorted by {@code sortId}, then id.
     * Unknown ids are skipped.
     */
    public synchronized List<Group> serverGroupsOf(int[] ids) {
        // Duplicate ids in the input give duplicate entries.
        List<Group> groups = new ArrayList<>();
        if (ids != null) {
            for (int id : ids) {
                Group g = serverGroups.get(id);
                if (g != null) {
                    groups.add(g);
                }
            }
        }
        // Example: (sortId 10, id 6), (10, 2), (5, 9) sort as 9, 2, 6.
        groups.sort(Comparator.comparingInt((Group g) -> g.sortId).thenComparingInt(g -> g.id));
        return groups;
    }

    /** Names of a client's server groups, in the given order. Unknown ids -> "#id". */
    public synchronized List<String> serverGroupNames(int[] ids) {
        List<String> names = new ArrayList<>();
        if (ids != null) {
            for (int id : ids) {
                Group g = serverGroups.get(id);
                // Keeps input order, unlike serverGroupsOf. Example: ids {6, 42} with 42 unknown
                // give [name of 6, "#42"].
                names.add(g != null ? g.name : "#" + id);
            }
        }
        return names;
    }

    /** The name of the group of the first assigned id, or null if it has none or it is unknown. */
    public synchronized String primaryServerGroupName(int[] ids) {
        if (ids == null || ids.length == 0) {
            return null;
        }
        // The first assigned id, not the group with the lowest sortId.
        Group g = serverGroups.get(ids[0]);
        return g == null ? null : g.name;
    }

    // --- Server -----------------------------------------------------------

    public synchronized String getServerName() {
        return serverName;
    }

    public synchronized void setServerName(String name) {
        if (name != null && !name.isEmpty()) {
            serverName = name;
        }
    }

    // --- Channels ---------------------------------------------------------

    public synchronized ChannelNode putChannel(int id, String name, int parentId, int order) {
        // Reuses the existing node so references held elsewhere stay valid. A null name keeps the
        // old name but leaves a new node unnamed.
        ChannelNode c = channels.computeIfAbsent(id, k -> new ChannelNode(id, name));
        if (name != null) {
            c.name = name;
        }
        // Written as given. Unlike relinkChannel, sibling links are not adjusted.
        c.parentId = parentId;
        c.order = order;
        return c;
    }

    public synchronized ChannelNode getChannel(int id) {
        return channels.get(id);
    }

    public synchronized void removeChannel(int id) {
        ChannelNode c = channels.remove(id);
        if (c == null) {
            return;
        }
        // Relink the removed channel's successor to the removed channel's predecessor.
        for (ChannelNode o : channels.values()) {
            if (o.parentId == c.parentId && o.order == id) {
                o.order = c.order;
            }
        }
    }

    /** Move a channel's tree position (parent + predecessor), fixing the old and new sibling chain links. */
    public synchronized void relinkChannel(int cid, int newParentId, int newOrder) {
        ChannelNode c = channels.get(cid);
        if (c == null) {
            return;
        }
        // Close the gap at the old position: the successor's predecessor was the moved channel.
        for (ChannelNode o : channels.values()) {
            if (o.id != cid && o.parentId == c.parentId && o.order == cid) {
                o.order = c.order;
            }
        }
        // Open a slot at the new position: the channel that held it now points at the moved one.
        for (ChannelNode o : channels.values()) {
            if (o.id != cid && o.parentId == newParentId && o.order == newOrder) {
                o.order = cid;
            }
        }
        c.parentId = newParentId;
        c.order = newOrder;
    }

    /** Slash-separated path of a channel's ancestor chain ("Parent/Child"), or "" if unknown. */
    public synchronized String channelPath(int id) {
        ChannelNode c = channels.get(id);
        if (c == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Caps the walk at 64 levels so a parent cycle cannot loop forever.
        int guard = 0;
        while (c != null && guard++ < 64) {
            if (sb.length() > 0) {
                sb.insert(0, '/');
            }
            sb.insert(0, c.name == null ? "" : c.name);
            // Parent id 0 or an unknown parent returns null and ends the path.
            c = channels.get(c.parentId);
        }
        return sb.toString();
    }

    /**
     * Resolve a channel by reference: a numeric id, the full slash-separated path, or a bare name.
     */
    public synchronized ChannelNode findChannelByPath(String path) {
        if (path == null) {
            return null;
        }
        String trimmed = path.trim();
        // Outer slashes are stripped, so "/A/B/" matches "A/B". Inner empty segments are kept.
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (trimmed.isEmpty()) {
            return null;
        }
        // An all-digit reference is tried as an id first; with no such id it falls through to path
        // and name matching.
        if (trimmed.chars().allMatch(Character::isDigit)) {
            ChannelNode byId;
            try {
                byId = channels.get(Integer.parseInt(trimmed));
            } catch (NumberFormatException tooLong) {
                // Too large for an id, so it can only be a path or a name.
                byId = null;
            }
            if (byId != null) {
                return byId;
            }
        }
        // Full path before bare name, both case-insensitive. Each check rebuilds the path, so the
        // cost grows with channel count times depth.
        for (ChannelNode c : channels.values()) {
            if (channelPath(c.id).equalsIgnoreCase(trimmed)) {
                return c;
            }
        }
        // With duplicate names the earliest inserted channel wins.
        for (ChannelNode c : channels.values()) {
            if (c.name != null && c.name.equalsIgnoreCase(trimmed)) {
                return c;
            }
        }
        return null;
    }

    // --- Clients ----------------------------------------------------------

    public synchronized ClientEntry putClient(int id, String nickname, int channelId) {
        // Same reuse rule as putChannel: the existing entry is kept and a null nickname does not
        // overwrite.
        ClientEntry c = clients.computeIfAbsent(id, k -> new ClientEntry(id, nickname));
        if (nickname != null) {
            c.nickname = nickname;
        }
        c.channelId = channelId;
        return c;
    }

    public synchronized ClientEntry getClient(int id) {
        return clients.get(id);
    }

    public synchronized void removeClient(int id) {
        clients.remove(id);
    }

    /** Resolve an online client by unique id, or null. */
    public synchronized ClientEntry findClientByUniqueId(String uniqueId) {
        // ClientEntry.uniqueId defaults to "", so an empty query would otherwise match the first
        // client whose id is not yet set.
        if (uniqueId == null || uniqueId.isEmpty()) {
            return null;
        }
        for (ClientEntry c : clients.values()) {
            if (uniqueId.equals(c.uniqueId)) {
                return c;
            }
        }
        return null;
    }

    /** First online client whose nickname matches exactly, or null. */
    public synchronized ClientEntry findClientByName(String name) {
        for (ClientEntry c : clients.values()) {
            // Case-sensitive. A null name matches nothing.
            if (c.nickname != null && c.nickname.equals(name)) {
                return c;
            }
        }
        return null;
    }

    // --- Tree -------------------------------------------------------------

    /**
     * Rebuild the parent/child links from the stored relations and sort siblings (channels by
     * order, clients by talk power, then nickname). Returns the root channels.
     */
    public synchronized List<ChannelNode> buildTree() {
        // Both lists are cleared first so repeated rebuilds do not add duplicates.
        for (ChannelNode c : channels.values()) {
            c.children.clear();
            c.clients.clear();
        }
        List<ChannelNode> roots = new ArrayList<>();
        for (ChannelNode c : channels.values()) {
            ChannelNode parent = channels.get(c.parentId);
            // A channel whose parent is unknown, for example after removeChannel, shows at top
            // level.
            if (c.parentId == 0 || parent == null) {
                roots.add(c);
            } else {
                parent.children.add(c);
            }
        }
        for (ClientEntry cl : clients.values()) {
            // Clients in an unknown channel are also left out of the tree.
            if (cl.isQuery()) {
                continue; // query clients are hidden from the tree
            }
            ChannelNode ch = channels.get(cl.channelId);
            if (ch != null) {
                ch.clients.add(cl);
            }
        }
        // Negating sorts higher talk power first. Ties sort by lowercase nickname, with null
        // treated as "".
        Comparator<ClientEntry> byClient = Comparator.comparingInt((ClientEntry c) -> -c.talkPower)
                .thenComparing(c -> c.nickname == null ? "" : c.nickname.toLowerCase());
        sortSiblings(roots);
        for (ChannelNode c : channels.values()) {
            sortSiblings(c.children);
            c.clients.sort(byClient);
        }
        return roots;
    }

    /**
     * Sort siblings by chain position: each channel's {@code order} names its predecessor
     * (0 = first), so walk the chain from 0. Any stragglers the walk misses (orphaned links
     * or a link cycle) are appended in their previous order.
     */
    private static void sortSiblings(List<ChannelNode> siblings) {
        // Example: A(id 1, order 0), B(id 2, order 3), C(id 3, order 1). The walk 0 → A → C → B
        // gives A, C, B.
        if (siblings.size() < 2) {
            return;
        }
        Map<Integer, ChannelNode> byPredecessor = new LinkedHashMap<>();
        for (ChannelNode c : siblings) {
            // If two siblings claim the same predecessor, the first keeps the slot and the other
            // becomes a straggler.
            byPredecessor.putIfAbsent(c.order, c);
        }
        List<ChannelNode> ordered = new ArrayList<>(siblings.size());
        Set<Integer> placed = new HashSet<>();
        int key = 0;
        ChannelNode next;
        // A repeated id means the links form a cycle; the walk stops there.
        while ((next = byPredecessor.get(key)) != null && placed.add(next.id)) {
            ordered.add(next);
            key = next.id;
        }
        for (ChannelNode c : siblings) {
            if (!placed.contains(c.id)) {
                ordered.add(c);
            }
        }
        siblings.clear();
        siblings.addAll(ordered);
    }

    /**
     * Counts non-query clients only, matching the tree, but also counts clients whose channel is
     * unknown.
     */
    public synchronized int clientCount() {
        int n = 0;
        for (ClientEntry c : clients.values()) {
            if (!c.isQuery()) {
                n++;
            }
        }
        return n;
    }
}
