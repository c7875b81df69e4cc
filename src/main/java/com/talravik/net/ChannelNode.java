package com.talravik.net;

import java.util.ArrayList;
import java.util.List;

/** A channel in the tree, holding its clients and child channels. */
public final class ChannelNode {
    public final int id;
    public String name;
    public String topic = "";
    public String description = "";
    /** True once the description has been loaded. */
    public boolean descriptionLoaded;
    public int parentId;
    /**
     * Id of the sibling directly before this one, or 0 when this channel comes first;
     * ServerModel.sortSiblings walks this chain.
     */
    public int order;
    public boolean hasPassword;
    public boolean permanent;
    public int maxClients = -1;
    public long iconId;

    /** Whether this channel is subscribed. */
    public boolean subscribed;

    /**
     * Cleared and refilled by ServerModel.buildTree on every rebuild, so anything added here
     * outside that method is lost on the next rebuild.
     */
    public final List<ChannelNode> children = new ArrayList<>();
    public final List<ClientEntry> clients = new ArrayList<>();

    public ChannelNode(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** True if this channel or any descendant is subscribed. */
    public boolean anySubscribed() {
        if (subscribed) {
            return true;
        }
        for (ChannelNode child : children) {
            if (child.anySubscribed()) {
                return true;
            }
        }
        return false;
    }

    /** True if this channel and every descendant is subscribed. */
    public boolean allSubscribed() {
        if (!subscribed) {
            return false;
        }
        for (ChannelNode child : children) {
            if (!child.allSubscribed()) {
                return false;
            }
        }
        return true;
    }

    /** IDs of this channel, optionally plus all descendants. */
    public List<Integer> familyIds(boolean includeChildren) {
        List<Integer> ids = new ArrayList<>();
        collectIds(includeChildren, ids);
        return ids;
    }

    /**
     * Pre-order walk, this id first. Example: 5 with children 7 (child 9) and 8 gives [5, 7, 9,
     * 8].
     */
    private void collectIds(boolean includeChildren, List<Integer> into) {
        into.add(id);
        if (!includeChildren) {
            return;
        }
        for (ChannelNode child : children) {
            // Descendants always pass true, so the flag only limits the first level.
            child.collectIds(true, into);
        }
    }
}
