package com.talravik.text;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The markup rules the chat rests on, and the client and channel links it carries. */
class BBCodeTest {

    @Test
    void tagsAreHonouredClosedOrShownAndNothingInjects() {
        assertEquals("<b>a<i>b</i></b>c<u>d</u>", BBCode.toHtml("[B]a[i]b[/b]c[u]d"));
        assertEquals("[/u] <font color=\"#f00\">r</font> [color=red&quot; onclick=x]y[/color] a [b",
                BBCode.toHtml("[/u] [color=#f00]r[/color] [color=red\" onclick=x]y[/color] a [b"));
        assertEquals("<span style=\"font-size:28px\">big</span>[size=x]n[/size]",
                BBCode.toHtml("[size=40]big[/size][size=x]n[/size]"));
        assertEquals("<ul><li>one</li><li>two</li></ul>[*]x", BBCode.toHtml("[list][*]one[*]two[/list][*]x"));
        assertEquals("&lt;b&gt;x&lt;/b&gt;<br>&amp;", BBCode.toHtml("<b>x</b>\n&"));
    }

    @Test
    void linksKeepTheirTargetSchemeAndClass() {
        assertEquals("<a class=\"extlink\" href=\"https://a.org/?q=1&amp;r=2\">go</a>[url=javascript://%0Aalert(1)]x[/url]",
                BBCode.toHtml("[url=https://a.org/?q=1&r=2]go[/url][url=javascript://%0Aalert(1)]x[/url]"));
        // A bare [url] and a plain address become links; text inside a link is not linked again.
        assertEquals("<a class=\"extlink\" href=\"http://b.org\">http://b.org</a> see "
                        + "<a class=\"extlink\" href=\"http://www.c.org\">www.c.org</a> now",
                BBCode.toHtml("[url]http://b.org[/url] see www.c.org now"));

        // A nickname or channel name may hold anything a link reserves; it comes back whole.
        String client = TsLink.clientHref(7, "ab+/c=", "n/i~c k%");
        TsLink.Ref ref = TsLink.parse(client);
        assertTrue(ref.client);
        assertEquals(7, ref.id);
        assertEquals("ab+/c=", ref.uniqueId);
        assertEquals("n/i~c k%", ref.name);
        ref = TsLink.parse(TsLink.channelHref(4, "A/B ~"));
        assertFalse(ref.client);
        assertEquals(4, ref.id);
        assertEquals("A/B ~", ref.name);
        assertNull(TsLink.parse("client://x/abc"));
        assertNull(TsLink.parse("https://a.org"));

        // Dragged from the tree into a message, the links render with their own classes.
        assertEquals("<a class=\"identity\" href=\"" + client + "\">n/i~c k%</a>",
                BBCode.toHtml(TsLink.clientBBCode(7, "ab+/c=", "n/i~c k%")));
        assertEquals("<a class=\"tslink\" href=\"channel://4/Games\">Games</a>",
                BBCode.toHtml(TsLink.channelBBCode(4, "Games")));
    }
}
