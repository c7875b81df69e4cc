/*
 * Saves three bookmarks, reloads them and then connects with the reloaded start-up bookmark to a
 * local test server, checking that the client lands in the bookmarked password-protected channel.
 * The finally block saves an empty list, so these entries do not carry over into later tests.
 */
package com.talravik.config;

import com.github.manevolent.ts3j.identity.LocalIdentity;
import com.talravik.net.Recorder;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BookmarksTest {

    @Test
    void savedBookmarksReloadAndConnectIntoTheirChannel(@TempDir Path dir) throws Exception {
        StandInServer server = Recorder.server(dir);
        try {
            Bookmarks bookmarks = new Bookmarks();
            Bookmark home = new Bookmark("Home", "127.0.0.1", server.port(), "me", null);
            home.identityId = "work";
            home.channel = "Private";
            home.channelPassword = "secret";
            home.connectOnStartup = true;
            // With an empty name this entry prints as address:port, as the expected list string
            // shows.
            bookmarks.add(new Bookmark("", "other.host", 1, "", "pw"));
            // An address of a single space counts as no address.
            bookmarks.add(new Bookmark("No address", " ", 9987, "x", ""));
            bookmarks.add(home);
            bookmarks.save();

            // The entry without an address is dropped; order and every field survive.
            Bookmarks loaded = Bookmarks.load();
            assertEquals("[other.host:1, Home]", loaded.all().toString());
            assertEquals("pw", loaded.all().get(0).password);
            // Only home is marked for start-up, so the list holds exactly one entry.
            Bookmark b = loaded.startupBookmarks().get(0);
            assertEquals(1, loaded.startupBookmarks().size());
            assertEquals("127.0.0.1:" + server.port() + " me work Private secret", b.address + ":" + b.port + " "
                    + b.nickname + " " + b.identityId + " " + b.channel + " " + b.channelPassword);

            // Connecting with it, as the main window does, lands in its password-protected channel.
            Recorder r = new Recorder();
            // A new identity is generated here; the stored identity id is only checked as a saved
            // field and is not used for this connection.
            r.conn.connect(b.address, b.port, b.nickname, b.password, LocalIdentity.generateNew(8), b.channel,
                    b.channelPassword);
            // Both the status event and the model's view of our own channel must agree before the
            // wait ends.
            r.await("the bookmarked channel", () -> r.events.contains("status Connected to Stand-in Server")
                    && "Private".equals(r.conn.getModel().getChannel(r.self().channelId).name));
            r.conn.disconnectBlocking("Leaving");
            // Any event starting with error during connect or disconnect fails the test.
            assertEquals(0, r.events.stream().filter(e -> e.startsWith("error")).count(), r.events::toString);
        } finally {
            // The main window would connect to it on start-up in later tests of this home folder.
            new Bookmarks().save();
            server.close();
        }
    }
}
