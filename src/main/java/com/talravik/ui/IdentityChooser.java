package com.talravik.ui;

import com.talravik.config.IdentityEntry;
import com.talravik.config.IdentityStore;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box listing the identity store, with an optional leading "Default identity" entry
 * that represents "follow the default identity" (reported as an empty id).
 */
final class IdentityChooser extends JComboBox<Object> {

    /**
     * A plain string item that stands for "follow the default identity". Any selected item that is
     * not an IdentityEntry maps to the empty id.
     */
    private static final String USE_DEFAULT = "‹Default identity›";

    private final IdentityStore identities;
    private final boolean allowDefault;

    /**
     * @param allowDefault offers the "follow the default identity" entry.
     */
    IdentityChooser(IdentityStore identities, boolean allowDefault, String selectedId) {
        this.identities = identities;
        this.allowDefault = allowDefault;
        if (allowDefault) addItem(USE_DEFAULT);
        for (IdentityEntry e : identities.all()) addItem(e);
        setSelectedIdentityId(selectedId);
        setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
                Object t = v instanceof IdentityEntry e ? e.getName() : v;
                return super.getListCellRendererComponent(l, t, i, s, f);
            }
        });
    }

    /** The selected identity id — empty when the "Default identity" entry is chosen. */
    String getSelectedIdentityId() {
        Object v = getSelectedItem();
        // Also returns "" when nothing is selected.
        return v instanceof IdentityEntry ? ((IdentityEntry) v).getId() : "";
    }

    /**
     * Selects the identity with the given id, or "Default identity" when the id is absent and
     * that entry is offered.
     */
    void setSelectedIdentityId(String id) {
        // An id that is unknown or absent selects the default entry when offered. Otherwise the
        // current selection, which is the first added item, is left unchanged.
        IdentityEntry selected = identities.byId(id);
        if (selected != null) setSelectedItem(selected);
        else if (allowDefault) setSelectedItem(USE_DEFAULT);
    }
}
