package com.talravik.ui;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * A toolbar toggle button with a drop-down arrow at its right edge. A press on the arrow shows the
 * menu built by the supplier (anew each time) and leaves the toggle alone; a press anywhere else
 * toggles, unless {@link #setToggleEnabled} switched that part off.
 */
final class DropDownToggleButton extends JToggleButton {

    /** Width of the arrow part, drawn into the icon right of the given one. */
    private static final int ARROW_WIDTH = 12;

    private final Supplier<JPopupMenu> menu;
    private boolean toggleEnabled = true;
    /** Set while a press that began on the arrow is held, so its release is kept from the toggle. */
    private boolean arrowPressed;

    DropDownToggleButton(Icon icon, String toolTip, Supplier<JPopupMenu> menu) {
        super(withArrow(icon));
        this.menu = menu;
        setToolTipText(toolTip);
        // The model refuses to be pressed while the toggle part is off, for mouse and keyboard
        // alike, so no action fires then.
        setModel(new ToggleButtonModel() {
            @Override public void setPressed(boolean b) {
                if (toggleEnabled || !b) super.setPressed(b);
            }
        });
    }

    /** Switches the toggle part on or off; the arrow keeps working while the button is enabled. */
    void setToggleEnabled(boolean enabled) {
        toggleEnabled = enabled;
    }

    @Override protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED && isEnabled() && onArrow(e)) {
            arrowPressed = true;
            menu.get().show(this, 0, getHeight());
            return;
        }
        if (e.getID() == MouseEvent.MOUSE_RELEASED && arrowPressed) {
            arrowPressed = false;
            return;
        }
        super.processMouseEvent(e);
    }

    /** Whether the event lies on the arrow, the right {@link #ARROW_WIDTH} pixels of the icon. */
    private boolean onArrow(MouseEvent e) {
        // The icon is centred in the area inside the border.
        Insets in = getInsets();
        int iconRight = in.left + (getWidth() - in.left - in.right + getIcon().getIconWidth()) / 2;
        return e.getX() >= iconRight - ARROW_WIDTH;
    }

    /**
     * The icon with a small downward arrow to its right. An image, so that the look and feel can
     * grey it out when the button is disabled.
     */
    private static ImageIcon withArrow(Icon icon) {
        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        BufferedImage image = new BufferedImage(w + ARROW_WIDTH, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        icon.paintIcon(null, g, 0, 0);
        g.setColor(Theme.TREE_TEXT);
        int x = w + 3;
        int y = h / 2 - 1;
        g.fillPolygon(new int[] {x, x + 6, x + 3}, new int[] {y, y, y + 3}, 3);
        g.dispose();
        return new ImageIcon(image);
    }
}
