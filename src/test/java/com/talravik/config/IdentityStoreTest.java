/*
 * Generates an identity at level 10, then loads a new store from the same settings and checks that
 * name, unique id and level were written to the id's .ini file under the store folder. It then
 * raises the level by at least two and reloads once more, so each check reads what was saved, not
 * the entry held in memory.
 */
package com.talravik.config;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IdentityStoreTest {

    @Test
    void aGeneratedIdentityIsSavedAndReadBackWithItsUidAndLevel() throws Exception {
        Settings settings = new Settings();
        IdentityStore store = IdentityStore.load(settings);
        IdentityEntry made = store.generate("Test key", 10);
        // At least, not exactly: the level reached may exceed the one asked for.
        assertTrue(made.getSecurityLevel() >= 10);
        assertEquals(new File(IdentityStore.directory(), made.getId() + ".ini"), made.getFile());

        IdentityEntry read = IdentityStore.load(settings).byId(made.getId());
        assertEquals("Test key", read.getName());
        assertEquals(made.getUniqueId(), read.getUniqueId());
        assertEquals(made.getSecurityLevel(), read.getSecurityLevel());

        // Improving climbs from the stored offsets, and the file keeps the new level.
        int level = store.improveSecurity(made, made.getSecurityLevel() + 2, null);
        assertEquals(level, IdentityStore.load(settings).byId(made.getId()).getSecurityLevel());
        // The improved level is compared with the reloaded value, so it must have climbed at least
        // two above what was saved.
        assertTrue(level >= read.getSecurityLevel() + 2);
    }
}
