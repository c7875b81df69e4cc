package com.talravik.config;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class IdentitiesTest {

    @Test
    void exportImportRenameDefaultAndRemove(@TempDir Path dir) throws Exception {
        Settings settings = new Settings();
        IdentityStore store = IdentityStore.load(settings);
        // A name of its own, since the store folder outlives the test.
        String name = "Work " + System.nanoTime();
        IdentityEntry work = store.generate(name, 1);

        // An exported file imports as a second entry: the name from the file, an id of its own.
        File exported = dir.resolve("exported.ini").toFile();
        store.exportTo(work, exported);
        IdentityEntry copy = store.importFile(exported, null);
        assertEquals(name, copy.getName());
        assertEquals(work.getId() + "-2", copy.getId());
        assertEquals(work.getUniqueId(), copy.getUniqueId());

        // Renaming keeps the id and the file.
        store.rename(copy, "  Laptop ");
        IdentityEntry reread = IdentityStore.load(settings).byId(copy.getId());
        assertEquals("Laptop", reread.getName());
        assertEquals(copy.getFile(), reread.getFile());

        // A connection takes the chosen identity, else the default one.
        settings.defaultIdentityId = work.getId();
        assertSame(copy, store.resolve(settings, copy.getId()));
        assertSame(work, store.resolve(settings, ""));
        assertSame(work, store.resolve(settings, "gone"));

        // Removing the default moves the default on and unbinds the bookmarks that used it.
        Bookmarks bookmarks = new Bookmarks();
        Bookmark bookmark = new Bookmark("Home", "localhost", 9987, "me", "");
        bookmark.identityId = work.getId();
        bookmarks.add(bookmark);
        store.remove(work, settings, bookmarks);
        assertFalse(work.getFile().exists());
        assertNull(IdentityStore.load(settings).byId(work.getId()));
        assertEquals("", bookmark.identityId);
        assertNotEquals(work.getId(), settings.defaultIdentityId);
        assertEquals(store.all().get(0).getId(), settings.defaultIdentityId);
        store.remove(copy, settings, null);
    }
}
