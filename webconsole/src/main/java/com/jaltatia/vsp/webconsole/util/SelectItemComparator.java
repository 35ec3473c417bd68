package com.jaltatia.vsp.webconsole.util;

import java.util.Comparator;

import javax.faces.model.SelectItem;

/**
 * Sorts select items by their label, ignoring case.
 */
public class SelectItemComparator implements Comparator<SelectItem> {

    @Override
    public int compare(SelectItem item1, SelectItem item2) {
        return item1.getLabel().compareToIgnoreCase(item2.getLabel());
    }
}
