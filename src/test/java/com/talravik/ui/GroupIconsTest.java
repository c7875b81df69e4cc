/*
 * Checks that group icons fetched through an IconRepository backed by an in-memory map appear only
 * after their downloads land, come back in server-group order followed by the channel group, and
 * are scaled to 16 pixels while keeping their shape. The semaphore that the repository's callback
 * releases lets the test wait for the three downloads the map can serve before it asks again. A
 * Row strip then lays the icons side by side with a 2-pixel gap. Ids with no icon, no server data
 * or no bundled picture yield null.
 */
package com.talravik.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talravik.config.Settings;
import com.talravik.net.Group;
import com.talravik.net.IconRepository;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class GroupIconsTest {

    /**
     * Encodes a solid w by h image as PNG bytes, the form in which the map hands icon data to the
     * repository.
     */
    private static byte[] png(int w, int h, Color color) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Reads one pixel, assuming the icon is an ImageIcon backed by a BufferedImage; a fully
     * transparent pixel reads as 0.
     */
    private static int argb(Icon icon, int x, int y) {
        return ((BufferedImage) ((ImageIcon) icon).getImage()).getRGB(x, y);
    }

    @Test
    void downloadedIconsInGroupOrderScaledToSixteen() throws Exception {
        // Id 5004 has no entry, so server::get returns null for it.
        Map<Long, byte[]> server = Map.of(
                5001L, png(32, 32, Color.RED),
                5002L, png(16, 16, Color.GREEN),
                5003L, png(32, 16, Color.BLUE));
        for (long id = 5001; id <= 5004; id++) {
            // Earlier runs leave the downloads in the cache; they must be fetched again.
            new File(Settings.configDir(), "icons/icon_" + id + ".png").delete();
        }
        // Starts with no permits, and each call of the repository's second argument adds one.
        // Waiting for three covers the three ids the map can serve.
        Semaphore landed = new Semaphore(0);
        IconRepository repository = new IconRepository(server::get, landed::release);
        GroupIcons icons = new GroupIcons(repository);

        // Listed in the order the row must follow. Icon 0 is the group with no icon and 5004 is an
        // id the map cannot serve, so only Admin and Member add icons here.
        List<Group> serverGroups = List.of(
                new Group(6, "Admin", 5001, 10),
                new Group(7, "No icon", 0, 20),
                new Group(8, "Missing", 5004, 30),
                new Group(9, "Member", 5002, 40));
        Group channelGroup = new Group(5, "Operator", 5003, 1);

        // Still downloading: nothing yet, and no error.
        assertEquals(List.of(), icons.iconsOf(serverGroups, channelGroup));
        // Waits up to five seconds for three permits; false means not every served download
        // landed.
        assertTrue(landed.tryAcquire(3, 5, TimeUnit.SECONDS));

        List<Icon> row = icons.iconsOf(serverGroups, channelGroup);
        // Admin's red, Member's green and the channel group's blue; No icon and Missing add
        // nothing.
        assertEquals(3, row.size());
        // Server groups in the given order, then the channel group.
        assertEquals(Color.RED.getRGB(), argb(row.get(0), 8, 8));
        assertEquals(Color.GREEN.getRGB(), argb(row.get(1), 8, 8));
        assertEquals(Color.BLUE.getRGB(), argb(row.get(2), 8, 8));
        // Each icon reports 16 by 16, whether it started at 32 by 32, 16 by 16 or 32 by 16.
        for (Icon icon : row) {
            assertEquals(16, icon.getIconWidth());
            assertEquals(16, icon.getIconHeight());
        }
        // A 32x16 icon keeps its shape: a 16x8 band in the middle.
        assertEquals(0, argb(row.get(2), 8, 1));

        GroupIcons.Row strip = new GroupIcons.Row(row);
        // Three 16-pixel icons with a 2-pixel gap between neighbours: 48 + 4 = 52.
        assertEquals(3 * 16 + 2 * 2, strip.getIconWidth());
        assertEquals(16, strip.getIconHeight());
        BufferedImage painted = new BufferedImage(strip.getIconWidth(), 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = painted.createGraphics();
        strip.paintIcon(null, g, 0, 0);
        g.dispose();
        // Icon k starts at x = 18k, so x 8, 26 and 44 hit the middles of the first, second and
        // third icons, while x 17 falls in the first gap.
        assertEquals(Color.RED.getRGB(), painted.getRGB(8, 8));
        assertEquals(0, painted.getRGB(17, 8));
        assertEquals(Color.GREEN.getRGB(), painted.getRGB(26, 8));
        assertEquals(Color.BLUE.getRGB(), painted.getRGB(44, 8));

        // No icon, a download the server cannot serve, and a built-in id nothing bundles.
        assertNull(icons.icon(0));
        assertNull(icons.icon(5004));
        assertNull(icons.icon(100));
        repository.shutdown();
    }
}
