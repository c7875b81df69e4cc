package com.talravik.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Small modal prompt that asks for an optional reason.
 */
final class ReasonDialog {

    static final int KICK_REASON_LIMIT = 40;

    private ReasonDialog() {
    }

    /**
     * Opens a modal input dialog with a character limit.
     * Empty input is allowed so the caller can decide whether blank means
     * "no reason".
     *
     * @return trimmed text, or null when the user cancelled/closed the dialog
     */
    static String prompt(Component owner, String title, String message, int maxLength) {
        JTextField field = reasonField(maxLength);
        // The listener is attached before the dialog opens, because showConfirmDialog blocks until
        // it closes.
        focusWhenShown(field);
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(label(message));
        panel.add(field);
        int result = JOptionPane.showConfirmDialog(
                owner, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Both Cancel and closing the window yield null. Trimming happens after the length limit,
        // so the result may be shorter than the limit.
        return result == JOptionPane.OK_OPTION ? field.getText().trim() : null;
    }

    /** Creates a reason field that silently rejects text beyond {@code maxLength}. */
    static JTextField reasonField(int maxLength) {
        JTextField field = new JTextField(24);
        field.setDocument(new LimitedDocument(maxLength));
        field.setAlignmentX(Component.LEFT_ALIGNMENT);
        fixHeight(field);
        return field;
    }

    /** Creates a left-aligned label with a small gap below it. */
    static JLabel label(String text) {
        JLabel label = new JLabel(text);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
        return label;
    }

    /** Keeps inputs from growing to fill the vertical space BoxLayout has. */
    static void fixHeight(Component c) {
        // Width stays unbounded and height is pinned to the preferred height.
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
    }

    /** Puts keyboard focus into {@code field} as soon as the dialog has added it. */
    static void focusWhenShown(final JComponent field) {
        field.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                field.requestFocusInWindow();
                // An option pane focuses its OK button when its window first takes the focus, so
                // the field asks once more right after that.
                Window window = SwingUtilities.getWindowAncestor(field);
                window.addWindowFocusListener(new WindowAdapter() {
                    @Override
                    public void windowGainedFocus(WindowEvent e) {
                        window.removeWindowFocusListener(this);
                        field.requestFocusInWindow();
                    }
                });
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });
    }

    private static final class LimitedDocument extends PlainDocument {
        private final int limit;

        LimitedDocument(int limit) {
            this.limit = limit;
        }

        @Override
        public void insertString(int offset, String text, AttributeSet attrs) throws BadLocationException {
            // Null input is ignored.
            if (text == null) {
                return;
            }
            // Text that doesn't fit is cut, not dropped. With limit 40, length 38 and a
            // 5-character paste, 2 characters are kept.
            int available = limit - getLength();
            // A full document, or a limit of zero or less, accepts nothing.
            if (available <= 0) {
                return;
            }
            String allowed = text.length() > available ? text.substring(0, available) : text;
            super.insertString(offset, allowed, attrs);
        }
    }
}
