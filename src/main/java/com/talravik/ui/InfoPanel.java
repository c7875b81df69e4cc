/*
 * A read-only HTML pane that shows the details of a selected channel or client. showChannel and
 * showClient build an HTML body from model fields with the heading and row helpers: free text is
 * escaped, and descriptions are rendered from BBCode. setHtml then replaces the whole document and
 * scrolls back to the top. Link colours come from a stylesheet kept for this pane, and activated
 * links are passed to Links.open.
 */
package com.talravik.ui;

import com.talravik.net.ChannelNode;
import com.talravik.net.ClientEntry;
import com.talravik.net.Group;
import com.talravik.net.IconRepository;
import com.talravik.net.ServerModel;
import com.talravik.text.BBCode;

import java.awt.Color;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public final class InfoPanel extends JScrollPane {

    private final JEditorPane pane;

    public InfoPanel() {
        pane = new JEditorPane();
        HTMLEditorKit kit = new HTMLEditorKit();
        StyleSheet css = new StyleSheet();
        // The kit's own stylesheet is shared by all HTMLEditorKit instances. The rules go into a
        // new sheet that links to it and takes its place in this pane's document alone, so other
        // editor panes keep their styling.
        css.addStyleSheet(kit.getStyleSheet());
        // Colours come from the theme and are turned into CSS hex strings by hex, so links follow
        // the theme without hard-coded values.
        css.addRule("a { color:" + hex(Theme.CHAT_NAME) + "; text-decoration:none; }");
        css.addRule("a.identity { color:" + hex(Theme.CHAT_NAME) + "; font-weight:bold; text-decoration:none; }");
        css.addRule("a.extlink { color:" + hex(Theme.LINK) + "; text-decoration:underline; }");
        pane.setEditorKit(kit);
        StyleSheet docSheet = ((HTMLDocument) pane.getDocument()).getStyleSheet();
        docSheet.removeStyleSheet(kit.getStyleSheet());
        docSheet.addStyleSheet(css);
        pane.setEditable(false);
        pane.setBackground(Theme.CHAT_BG);
        pane.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        // Only clicks, the ACTIVATED events, open links; hover events are ignored. getDescription
        // gives the raw href text, which is available even when it does not form a valid URL.
        pane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                Links.open(e.getDescription(), InfoPanel.this);
            }
        });
        setViewportView(pane);
        setBorder(BorderFactory.createLineBorder(new Color(0xD0D0D0)));
        // Starts with a placeholder, so the pane is never empty.
        clear();
    }

    public void clear() {
        setHtml("<i style='color:#8a8a8a'>Select a channel or client to see details.</i>");
    }

    public void showChannel(ChannelNode ch) {
        StringBuilder sb = new StringBuilder();
        // heading does not escape its argument, so the name is escaped first.
        sb.append(heading(esc(ch.name)));
        row(sb, "Type", ch.permanent ? "Permanent" : "Temporary");
        // A negative maximum omits the row.
        if (ch.maxClients >= 0) row(sb, "Max clients", Integer.toString(ch.maxClients));
        if (ch.hasPassword) row(sb, "Password", "protected");
        // The topic is used without a null check, while the description below is checked for null.
        if (!ch.topic.isEmpty()) row(sb, "Topic", esc(ch.topic));
        sb.append("<hr>");
        // Three cases: there is description text, the description has loaded and is empty, or it
        // has not arrived yet.
        if (ch.description != null && !ch.description.isEmpty()) {
            sb.append("<div>").append(bbcodeToHtml(ch.description)).append("</div>");
        } else if (ch.descriptionLoaded) {
            sb.append("<i style='color:#8a8a8a'>No description.</i>");
        } else {
            sb.append("<i style='color:#8a8a8a'>Loading description…</i>");
        }
        setHtml(sb.toString());
    }

    public void showClient(ClientEntry cl, ServerModel model, IconRepository icons) {
        StringBuilder sb = new StringBuilder();
        // The "(you)" markup is appended after escaping, so it stays as HTML.
        sb.append(heading(esc(cl.nickname) + (cl.self ? " <span style='color:#8a8a8a'>(you)</span>" : "")));
        // server groups with their icons where known, plain names otherwise
        List<Group> serverGroups = model.serverGroupsOf(cl.serverGroupIds);
        // When no group objects are found, the plain group names are shown instead; when there are
        // none of those either, a dash is shown.
        if (serverGroups.isEmpty()) {
            List<String> names = model.serverGroupNames(cl.serverGroupIds);
            row(sb, "Server groups", names.isEmpty() ? "—" : esc(String.join(", ", names)));
        } else {
            StringBuilder groups = new StringBuilder();
            for (Group g : serverGroups) {
                // A separator goes before every group except the first.
                if (groups.length() > 0) groups.append(", ");
                groups.append(iconTag(g, icons)).append(esc(g.name));
            }
            row(sb, "Server groups", groups.toString());
        }
        Group channelGroup = model.channelGroup(cl.channelGroupId);
        // An unknown channel group is shown by its number, for example "#8".
        row(sb, "Channel group", channelGroup != null
                ? iconTag(channelGroup, icons) + esc(channelGroup.name) : "#" + cl.channelGroupId);
        // Zero talk power hides the row; non-zero values, negative ones included, are shown.
        if (cl.talkPower != 0) row(sb, "Talk power", Integer.toString(cl.talkPower));
        if (!cl.platform.isEmpty()) row(sb, "Platform", esc(cl.platform));
        if (!cl.version.isEmpty()) row(sb, "Version", esc(cl.version));
        if (cl.away) row(sb, "Status", "Away");
        if (cl.inputMuted) row(sb, "Microphone", "muted");
        if (cl.outputMuted) row(sb, "Speakers", "muted");
        if (!cl.uniqueId.isEmpty()) row(sb, "Unique ID", esc(cl.uniqueId));
        if (cl.description != null && !cl.description.isEmpty()) {
            sb.append("<hr><div>").append(bbcodeToHtml(cl.description)).append("</div>");
        }
        setHtml(sb.toString());
    }

    /**
     * Replaces the whole document each time. Moving the caret to 0 scrolls the view back to the
     * top of the new content.
     */
    private void setHtml(String body) {
        pane.setText("<html><body style='font-family:sans-serif;font-size:11px;color:#202020'>"
                + body + "</body></html>");
        pane.setCaretPosition(0);
    }

    /** An {@code <img>} for a group's TeamSpeak icon, or "" when it has none yet. */
    private static String iconTag(Group group, IconRepository icons) {
        // An icon id of 0 means no icon, and a null file means the icon is not available; both
        // give "", so the group name shows alone.
        if (group.iconId == 0) return "";
        File file = icons.file(group.iconId);
        if (file == null) return "";
        return "<img src='" + file.toURI() + "' width='14' height='14'> ";
    }

    private static String heading(String text) {
        return "<div style='font-weight:bold;font-size:13px;margin-bottom:4px'>" + text + "</div>";
    }

    /**
     * The label goes in as is and the value is inserted as HTML, so callers must escape any free
     * text in the value.
     */
    private static void row(StringBuilder sb, String label, String value) {
        sb.append("<div style='margin:1px 0'><span style='color:#5a6b7b'>").append(label)
          .append(":</span> ").append(value).append("</div>");
    }

    /** BBCode rendering and escaping via {@link BBCode}. */
    private static String bbcodeToHtml(String s) { return BBCode.toHtml(s); }
    private static String esc(String s) { return BBCode.escape(s); }

    /**
     * Drops the alpha byte and writes six uppercase hex digits, so an opaque Color(0x1E90FF) gives
     * "#1E90FF".
     */
    private static String hex(Color c) { return String.format("#%06X", c.getRGB() & 0xFFFFFF); }
}
