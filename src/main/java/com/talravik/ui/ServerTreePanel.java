package com.talravik.ui;

import com.talravik.net.ChannelNode;
import com.talravik.net.ClientEntry;
import com.talravik.net.ServerModel;
import com.talravik.text.TsLink;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The connected-state view of the window: a server -> channel -> client tree.
 * Wired to {@link ServerModel}; call {@link #rebuild()} after the model
 * changes. Drag-and-drop of clients and channels uses a custom {@link DataFlavor}
 * carrying the node reference; the resulting moves are handed to {@link Actions}.
 *
 * <p>Besides name and icon, each row can carry a <em>badge strip</em> painted
 * at the right edge: group icons for client rows and the optional channel
 * icon for channel rows.</p>
 */
public final class ServerTreePanel extends JScrollPane {

    /** Actions the panel can request; implemented by the server tab. */
    public interface Actions {
        void joinChannel(int channelId);
        void openPrivateChat(ClientEntry client);
        void pokeClient(ClientEntry client);
        void kickClientFromChannel(ClientEntry client);
        void kickClientFromServer(ClientEntry client);
        void banClient(ClientEntry client);
        void toggleClientMute(ClientEntry client);
        void showConnectionInfo(ClientEntry client);
        void moveClientToOwnChannel(ClientEntry client);
        /** Browse a channel's files. */
        void browseFiles(ChannelNode channel);
        /** Subscribe or unsubscribe a channel, optionally including its subtree. */
        void setChannelSubscribed(ChannelNode channel, boolean family, boolean subscribed);
        /** Returns whether this client is currently in the locally-muted set. */
        boolean isClientLocallyMuted(int clientId);
        /** Fires whenever the tree selection changes; null when nothing is selected. */
        void onSelectionChanged(Object selectedNodeObject);
        /** Drag-and-drop move a client to a channel. */
        void moveClientToChannel(ClientEntry client, ChannelNode target);
        /** Drag-and-drop reorder / reparent a channel. */
        void moveChannel(ChannelNode channel, int newParentId, int orderPredecessorId);
    }

    /** Distinct flavor carrying a single tree-node reference; a string flavor
     *  is offered alongside so the node can also be dropped as readable text. */
    private static final DataFlavor NODE_FLAVOR = new DataFlavor(
            DataFlavor.javaJVMLocalObjectMimeType + ";class=java.lang.Object", "TeamSpeak tree node");

    /** Tree that paints an insertion line / target outline during drag-and-drop. */
    private final DropIndicatorTree tree;

    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();   // the server row
    private final DefaultTreeModel treeModel = new DefaultTreeModel(root);
    private final ServerModel model;
    private final GroupIcons groupIcons;
    private final Actions actions;
    /** Own client id; tells the client context menu which entry is the local client. */
    private int selfClientId = -1;

    /** Spacing between a row's label and its badges, and from the right edge. */
    private static final int BADGE_GAP = 8;
    private static final int BADGE_MARGIN = 4;

    public ServerTreePanel(ServerModel model, GroupIcons groupIcons, Actions actions) {
        this.model = model;
        this.groupIcons = groupIcons;
        this.actions = actions;
        root.setUserObject("Not connected");
        tree = new DropIndicatorTree(treeModel);
        tree.setRootVisible(true);
        tree.setShowsRootHandles(false);
        // Keep indents small so the rows stay dense.
        if (tree.getUI() instanceof BasicTreeUI ui) {
            ui.setLeftChildIndent(4);
            ui.setRightChildIndent(10);
        }
        tree.setRowHeight(20);
        tree.setBackground(Theme.TREE_BG);
        tree.setFont(Theme.UI_FONT);
        tree.setCellRenderer(new Renderer());
        setViewportView(tree);
        getViewport().setBackground(Theme.TREE_BG);
        // Badges are anchored to the visible rect, not to row content. A blitting scroll would
        // carry them along with the scrolled pixels, so the viewport repaints fully instead.
        getViewport().setScrollMode(javax.swing.JViewport.SIMPLE_SCROLL_MODE);

        tree.setDragEnabled(true);
        // ON_OR_INSERT gives both "on a row" drops (client moves) and "between children" drops
        // (channel reordering).
        tree.setDropMode(DropMode.ON_OR_INSERT);
        tree.setTransferHandler(new TreeTransferHandler());

        tree.addTreeSelectionListener(e -> {
            TreePath p = tree.getSelectionPath();
            Object u = null;
            // The root's user object is a plain String, the server name or "Not connected".
            if (p != null) u = ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
            actions.onSelectionChanged(u);
        });

        tree.addMouseListener(new MouseAdapter() {
            // The popup trigger fires on press on some platforms and on release on others, so both
            // are checked.
            @Override public void mousePressed(MouseEvent e) { maybePopup(e); }
            @Override public void mouseReleased(MouseEvent e) { maybePopup(e); }
            @Override public void mouseClicked(MouseEvent e) {
                Object obj = nodeAt(e);
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    // Double-clicking a spacer does nothing.
                    if (obj instanceof ChannelNode cn && !Spacers.isSpacer(cn.name)) {
                        actions.joinChannel(cn.id);
                    } else if (obj instanceof ClientEntry cl) {
                        actions.openPrivateChat(cl);
                    }
                } else if (SwingUtilities.isMiddleMouseButton(e) && obj instanceof ClientEntry cl) {
                    actions.showConnectionInfo(cl);
                }
            }
        });
    }

    /** Sets the local client id so the client context menu knows which entry is the own one. */
    public void setSelfClientId(int id) { this.selfClientId = id; }

    private Object nodeAt(MouseEvent e) {
        TreePath p = tree.getPathForLocation(e.getX(), e.getY());
        if (p == null) return null;
        DefaultMutableTreeNode n = (DefaultMutableTreeNode) p.getLastPathComponent();
        return n.getUserObject();
    }

    private void maybePopup(MouseEvent e) {
        if (!e.isPopupTrigger()) return;
        TreePath p = tree.getPathForLocation(e.getX(), e.getY());
        if (p == null) return;
        // Selects the clicked row first so the selection (and onSelectionChanged) matches the
        // menu's target.
        tree.setSelectionPath(p);
        Object obj = ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
        if (obj instanceof ClientEntry cl) {
            showClientMenu(cl, e);
        } else if (obj instanceof ChannelNode ch) {
            showChannelMenu(ch, e);
        }
    }

    private void showClientMenu(ClientEntry client, MouseEvent e) {
        // selfClientId stays -1 until setSelfClientId is called, so no entry counts as the own one
        // before that.
        ClientMenu.build(client, client.id == selfClientId, actions).show(tree, e.getX(), e.getY());
    }

    private void showChannelMenu(ChannelNode channel, MouseEvent e) {
        if (Spacers.isSpacer(channel.name)) return;   // spacers are layout-only
        ChannelMenu.build(channel, actions).show(tree, e.getX(), e.getY());
    }

    // ---- drag-and-drop ----------------------------------------------------

    private static DefaultMutableTreeNode nodeOf(TreePath p) {
        return p == null ? null : (DefaultMutableTreeNode) p.getLastPathComponent();
    }

    private TreePath pathOf(Object target) {
        Enumeration<?> e = root.breadthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            // Matches by identity, not equals. The scan is breadth-first over the whole tree and
            // returns null when the object is not in it.
            if (n.getUserObject() == target) return new TreePath(n.getPath());
        }
        return null;
    }

    /** For a client drag: the channel the drop would move the client to. */
    private ChannelNode resolveClientDrop(JTree.DropLocation loc, ClientEntry dragged) {
        DefaultMutableTreeNode target = nodeOf(loc.getPath());
        if (target == null) return null;
        Object obj = target.getUserObject();
        ChannelNode channel = null;
        if (obj instanceof ChannelNode cn) {
            channel = cn;
        } else if (obj instanceof ClientEntry cl) {
            // A client row stands for the channel that client is in.
            channel = model.getChannel(cl.channelId);
        }
        if (channel == null || Spacers.isSpacer(channel.name)) return null;
        // Dropping into the client's current channel is refused rather than sent as a no-op move.
        if (channel.id == dragged.channelId) return null;   // already there
        return channel;
    }

    /**
     * For a channel drag: {@code {newParentId, orderPredecessorId}}, where {@code orderPredecessorId}
     * is the id of the preceding sibling channel (0 when first). Returns null for
     * an illegal drop (into a spacer, onto the dragged channel or a descendant of it)
     * or when nothing would change.
     */
    private int[] resolveChannelDrop(JTree.DropLocation loc, ChannelNode dragged) {
        DefaultMutableTreeNode target = nodeOf(loc.getPath());
        if (target == null) return null;
        DefaultMutableTreeNode parentNode;
        int insertIndex;
        if (loc.getChildIndex() >= 0) {
            // dropped between children -> insert into the target at that index
            parentNode = target;
            insertIndex = loc.getChildIndex();
        } else {
            // dropped ON a node -> append to that channel (or to the channel of a client)
            parentNode = (target.getUserObject() instanceof ClientEntry)
                    ? (DefaultMutableTreeNode) target.getParent() : target;
            if (parentNode == null) return null;
            insertIndex = parentNode.getChildCount();
        }

        int parentId = 0;
        Object parentObj = parentNode.getUserObject();
        if (parentObj instanceof ChannelNode parent) {
            if (Spacers.isSpacer(parent.name)) return null;
            // Rejects moving a channel into itself or into its own subtree. Here the target parent
            // is the candidate and the dragged channel is the ancestor.
            if (isSelfOrDescendant(parent, dragged)) return null;
            parentId = parent.id;
        } else if (parentNode != root) {
            return null;
        }

        // predecessor = id of the last channel before the insert point (skipping the dragged channel itself)
        int predecessorId = 0;
        // Children list clients before subchannels (see buildChannel), so only channel rows count.
        // The dragged channel is skipped so that dropping it next to itself gives back its current
        // predecessor. Example: children [client, ch5, ch7 (dragged), ch9] with insertIndex 3
        // gives 5, not 7.
        for (int i = 0; i < insertIndex && i < parentNode.getChildCount(); i++) {
            Object o = ((DefaultMutableTreeNode) parentNode.getChildAt(i)).getUserObject();
            if (o instanceof ChannelNode sib && sib.id != dragged.id) predecessorId = sib.id;
        }

        // The dragged channel's order is compared as a predecessor id, matching the pair this
        // method returns. Same parent and same predecessor means the drop would change nothing.
        if (parentId == dragged.parentId && predecessorId == dragged.order) return null;   // no-op
        return new int[]{parentId, predecessorId};
    }

    private boolean isSelfOrDescendant(ChannelNode candidate, ChannelNode ancestor) {
        // walk candidate's parent chain; if we hit `ancestor`, it's a descendant
        int guard = 0;
        // The walk ends when getChannel returns null. It is capped at 64 steps so a cyclic parent
        // chain cannot loop forever; a chain deeper than that is treated as not a descendant.
        for (ChannelNode c = candidate; c != null && guard < 64; c = model.getChannel(c.parentId), guard++) {
            if (c.id == ancestor.id) return true;
        }
        return false;
    }

    private final class TreeTransferHandler extends TransferHandler {
        /**
         * COPY_OR_MOVE lets the BBCode text be copied into text fields while tree drops move.
         */
        @Override public int getSourceActions(JComponent c) { return COPY_OR_MOVE; }

        @Override protected Transferable createTransferable(JComponent c) {
            TreePath p = tree.getSelectionPath();
            if (p == null) return null;
            Object obj = nodeOf(p).getUserObject();
            if (obj instanceof ClientEntry cl) {
                return new NodeTransferable(cl, TsLink.clientBBCode(cl.id, cl.uniqueId, cl.nickname));
            }
            if (obj instanceof ChannelNode ch) {
                // spacers carry no link text
                return new NodeTransferable(ch, Spacers.isSpacer(ch.name) ? null : TsLink.channelBBCode(ch.id, ch.name));
            }
            return null;
        }

        @Override public boolean canImport(TransferSupport support) {
            if (!support.isDrop() || !support.isDataFlavorSupported(NODE_FLAVOR)) {
                tree.highlightChannel(null);
                return false;
            }
            // Prefer MOVE whenever the source allows it; text targets can still copy.
            if ((support.getSourceDropActions() & MOVE) == MOVE) support.setDropAction(MOVE);
            Object resolved = resolve(support);
            // a client drop highlights the target channel; a channel drop relies on
            // the insertion line, so nothing is highlighted.
            tree.highlightChannel(resolved instanceof ChannelNode cn ? pathOf(cn) : null);
            tree.repaint();
            return resolved != null;
        }

        @Override protected void exportDone(JComponent source, Transferable data, int action) {
            // Also covers drags that are cancelled or dropped outside the tree.
            tree.highlightChannel(null);   // clear even if canImport never ran
            tree.repaint();
        }

        @Override public boolean importData(TransferSupport support) {
            // Repeats the validation; once it passes, resolved is non-null and its type matches
            // the dragged node.
            if (!canImport(support)) return false;
            Object dragged = draggedNode(support);
            Object resolved = resolve(support);
            tree.highlightChannel(null);
            if (dragged instanceof ClientEntry cl) {
                actions.moveClientToChannel(cl, (ChannelNode) resolved);
            } else if (dragged instanceof ChannelNode ch) {
                int[] place = (int[]) resolved;
                actions.moveChannel(ch, place[0], place[1]);
            }
            return true;
        }

        /** Resolves the drop target into a ChannelNode (client move) or int[] (channel move). */
        private Object resolve(TransferSupport support) {
            Object dragged = draggedNode(support);
            if (!(support.getDropLocation() instanceof JTree.DropLocation loc)) return null;
            if (dragged instanceof ClientEntry cl) return resolveClientDrop(loc, cl);
            if (dragged instanceof ChannelNode ch) return resolveChannelDrop(loc, ch);
            return null;
        }

        private Object draggedNode(TransferSupport support) {
            try {
                // Any failure to read the node flavor yields null, which resolve turns into a
                // rejected drop.
                return support.getTransferable().getTransferData(NODE_FLAVOR);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** Transferable carrying the dragged tree node, plus an optional text form
     *  (a BBCode link) so the same drag can land in a text field. */
    private static final class NodeTransferable implements Transferable {
        private final Object node;
        private final String text;

        NodeTransferable(Object node, String text) {
            this.node = node;
            this.text = text;
        }

        @Override public DataFlavor[] getTransferDataFlavors() {
            // Spacer channels have no text, so they offer only the node flavor.
            return text == null
                    ? new DataFlavor[] { NODE_FLAVOR }
                    : new DataFlavor[] { NODE_FLAVOR, DataFlavor.stringFlavor };
        }

        @Override public boolean isDataFlavorSupported(DataFlavor flavor) {
            return NODE_FLAVOR.equals(flavor)
                    || (text != null && DataFlavor.stringFlavor.equals(flavor));
        }

        @Override public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (NODE_FLAVOR.equals(flavor)) return node;
            if (text != null && DataFlavor.stringFlavor.equals(flavor)) return text;
            throw new UnsupportedFlavorException(flavor);
        }
    }

    // ---- rendering: per-row badges ---------------------------------------

    /**
     * Paints the per-row badge strip into the free space to the right of
     * each visible row's label, right-aligned where room allows.
     */
    private void paintBadges(Graphics g, JTree t) {
        Rectangle visible = t.getVisibleRect();
        // Uses the visible rect's right edge, not the tree width, so badges stay in view when
        // scrolled horizontally.
        int right = visible.x + visible.width - BADGE_MARGIN;
        for (int row = 0; row < t.getRowCount(); row++) {
            Rectangle bounds = t.getRowBounds(row);
            // Rows run top to bottom: skip rows above the view and stop at the first row below it.
            if (bounds == null || bounds.y + bounds.height < visible.y) continue;
            if (bounds.y > visible.y + visible.height) break;
            TreePath path = t.getPathForRow(row);
            Object obj = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
            List<Icon> icons = badgesOf(obj);
            if (icons.isEmpty()) continue;
            GroupIcons.Row strip = new GroupIcons.Row(icons);
            // Badges are right-aligned but never start before label end + BADGE_GAP. Example:
            // label ends at 150 and right is 296 with a 48-wide strip, so max(158, 248) = 248. A
            // long label wins, and the strip then runs past the visible edge.
            int x = Math.max(bounds.x + bounds.width + BADGE_GAP, right - strip.getIconWidth());
            // Centre the strip vertically on each row.
            strip.paintIcon(t, g, x, bounds.y + (bounds.height - strip.getIconHeight()) / 2);
        }
    }

    private List<Icon> badgesOf(Object obj) {
        if (obj instanceof ClientEntry cl) {
            return groupIcons.iconsOf(model.serverGroupsOf(cl.serverGroupIds),
                                       model.channelGroup(cl.channelGroupId));
        }
        if (obj instanceof ChannelNode ch) {
            // Spacers never get a badge; a channel with no icon yields an empty list.
            Icon icon = Spacers.isSpacer(ch.name) ? null : groupIcons.icon(ch.iconId);
            if (icon != null) return List.of(icon);
        }
        return List.of();
    }

    /**
     * The server tree's JTree subclass. Vetoes collapsing the root, paints the
     * row badges and draws the drag-and-drop indicators.
     */
    private final class DropIndicatorTree extends JTree {
        /** Channel highlighted as the target of a client drop. */
        private TreePath highlight;

        DropIndicatorTree(TreeModel model) { super(model); }

        @Override public void setExpandedState(TreePath path, boolean state) {
            // A path count of 1 is the root; root handles are off, so a collapsed root could not
            // be reopened.
            if (!state && path.getPathCount() == 1) return; // never collapse root
            super.setExpandedState(path, state);
        }

        // Widen every repaint to the full visible width so the badges at the
        // right edge are refreshed along with their row.
        @Override public void repaint(long tm, int x, int y, int w, int h) {
            Rectangle vis = getVisibleRect();
            // Only the vertical range of the request is kept; x and w are replaced by the visible
            // span.
            super.repaint(tm, vis.x, y, vis.width, h);
        }

        /** Sets the channel outlined as drop target; null clears it. */
        void highlightChannel(TreePath p) {
            // canImport calls this on every drag motion, so an unchanged target skips the repaint.
            if (p == highlight || (p != null && p.equals(highlight))) return;
            highlight = p;
            repaint();
        }

        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Painted over the rows but before the drop indicators, so the indicators stay on top.
            paintBadges(g, this);   // under the lines
            JTree.DropLocation loc = getDropLocation();
            if (loc == null || loc.getPath() == null) return;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Theme.ACCENT);
            // Insert-line mode applies only when no channel is highlighted. A client drop sets the
            // highlight, so even a between-rows location outlines the resolved channel.
            if (highlight == null && loc.getChildIndex() >= 0) {
                // channel drop -> insertion line + a small caret marker
                Rectangle line = insertLine(loc);
                if (line != null) {
                    g2.fillRect(line.x, line.y - 1, line.width, 2);
                    g2.fillOval(line.x - 3, line.y - 4, 7, 7);
                }
            } else {
                // client drop -> outline the target row
                Rectangle r = getPathBounds(highlight != null ? highlight : loc.getPath());
                if (r != null) {
                    g2.setStroke(new BasicStroke(2f));
                    // Inset by one pixel and shortened so the 2px stroke stays inside the row
                    // bounds.
                    g2.drawRoundRect(r.x, r.y + 1, r.width - 1, r.height - 3, 4, 4);
                }
            }
            g2.dispose();
        }

        /** The Rectangle of the channel-move insertion line, or null. */
        private Rectangle insertLine(JTree.DropLocation loc) {
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) loc.getPath().getLastPathComponent();
            int index = loc.getChildIndex();
            if (index < parent.getChildCount()) { // line above an existing sibling
                Rectangle r = getPathBounds(loc.getPath().pathByAddingChild(parent.getChildAt(index)));
                return r == null ? null : new Rectangle(r.x, r.y, getWidth() - r.x, 2);
            }
            if (parent.getChildCount() == 0) {    // line just below an empty parent
                Rectangle r = getPathBounds(loc.getPath());
                if (r == null) return null;
                // Row height stands in for one indent step, so the line sits where a first child
                // would.
                int x = r.x + getRowHeight();
                return new Rectangle(x, r.y + r.height, getWidth() - x, 2);
            }
            // line below the last sibling: after that sibling's whole visible subtree
            TreePath lastChild = loc.getPath().pathByAddingChild(parent.getChildAt(parent.getChildCount() - 1));
            Rectangle head = getPathBounds(lastChild);   // bounds of the last sibling itself
            // The last sibling may be expanded, so the line goes under its deepest visible
            // descendant, not directly under it.
            Rectangle tail = getPathBounds(lastVisibleRow(lastChild));
            return (head == null || tail == null) ? null
                    : new Rectangle(head.x, tail.y + tail.height, getWidth() - head.x, 2);
        }

        /** The last visible row within {@code path}'s subtree. */
        private TreePath lastVisibleRow(TreePath path) {
            int row = getRowForPath(path);
            // A row below 0 means the path is not visible, for example under a collapsed ancestor;
            // the path itself is then used.
            if (row < 0) return path;
            // A node's visible descendants occupy the rows directly after it, so the scan stops at
            // the first row outside the subtree.
            for (int i = row + 1; i < getRowCount() && path.isDescendant(getPathForRow(i)); i++) row = i;
            return getPathForRow(row);
        }
    }

    /** Rebuild the whole tree from the model and expand every row. */
    public void rebuild() {
        root.setUserObject(model.getServerName());
        // Every node is replaced, so the previous selection and expansion state are lost.
        root.removeAllChildren();
        List<ChannelNode> roots = model.buildTree();
        for (ChannelNode c : roots) root.add(buildChannel(c));
        treeModel.reload();
        // getRowCount grows as rows expand, so rows revealed by earlier iterations are expanded
        // too.
        for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
    }

    private DefaultMutableTreeNode buildChannel(ChannelNode c) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(c);
        // Clients are added before subchannels; resolveChannelDrop relies on skipping them.
        for (ClientEntry client : c.clients) node.add(new DefaultMutableTreeNode(client));
        for (ChannelNode child : c.children) node.add(buildChannel(child));
        return node;
    }

    public void showDisconnected() {
        root.setUserObject("Not connected");
        root.removeAllChildren();
        treeModel.reload();
    }

    /** Re-paint only, no structural change: e.g. mute toggled, talking changed. */
    public void refreshVisual() { tree.repaint(); }

    /**
     * Notify the tree that every visible row changed, so row sizes are
     * recomputed on the next layout.
     */
    public void refreshRowSizes() {
        for (int i = tree.getRowCount() - 1; i >= 0; i--) {
            TreePath p = tree.getPathForRow(i);
            if (p != null) treeModel.nodeChanged((DefaultMutableTreeNode) p.getLastPathComponent());
        }
    }

    // ---- rendering --------------------------------------------------------

    private final class Renderer extends DefaultTreeCellRenderer {
        @Override public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            setBackgroundNonSelectionColor(Theme.TREE_BG);
            setBackgroundSelectionColor(Theme.TREE_SELECTION);
            setBorderSelectionColor(Theme.TREE_SELECTION);
            Object obj = ((DefaultMutableTreeNode) value).getUserObject();
            if (obj instanceof ChannelNode c) {
                Spacers.Spacer sp = Spacers.parse(c.name);
                if (sp != null) {
                    // Spacer row: paint the rendered text in a dim colour, no icon.
                    setText(Spacers.render(sp, 40));
                    setIcon(null);
                    setForeground(Theme.IDLE_CLIENT);
                    setFont(Theme.UI_FONT);
                } else {
                    setText(c.name);
                    setIcon(iconFor(c));
                    setForeground(Theme.CHANNEL_TEXT);
                    setFont(Theme.UI_BOLD);
                }
            } else if (obj instanceof ClientEntry cl) {
                String label = cl.nickname;
                // The away message is appended only when non-empty.
                if (cl.away && !cl.awayMessage.isEmpty()) label += "  [" + cl.awayMessage + "]";
                setText(label);
                setIcon(iconFor(cl));
                setForeground(cl.talking ? Theme.TALKING : Theme.TREE_TEXT);
                setFont(cl.talking ? Theme.UI_BOLD : Theme.UI_FONT);
            } else {
                setText(String.valueOf(obj));
                setIcon(Icons.server());
                setForeground(Theme.SERVER_TEXT);
                setFont(Theme.UI_BOLD);
            }
            return this;
        }

        private ImageIcon iconFor(ChannelNode c) {
            // A password lock takes precedence over the full marker.
            if (c.hasPassword) return Icons.channelLocked(c.subscribed);
            // A negative maxClients means no limit. Example: maxClients 5 with 5 clients shows
            // full, and 0 always shows full.
            if (c.maxClients >= 0 && c.clients.size() >= c.maxClients) return Icons.channelFull(c.subscribed);
            return Icons.channel(c.subscribed);
        }

        private ImageIcon iconFor(ClientEntry cl) {
            // The first matching state wins: query, speaker mute, mic mute, away, commander, then
            // talking or idle.
            if (cl.isQuery()) return Icons.clientQuery();
            if (cl.outputMuted) return Icons.speakerMuted();
            if (cl.inputMuted) return Icons.micMuted();
            if (cl.away) return Icons.clientAway();
            if (cl.channelCommander) return cl.talking ? Icons.clientCommanderTalking() : Icons.clientCommander();
            return cl.talking ? Icons.clientTalking() : Icons.clientIdle();
        }
    }
}
