package com.ralronia.aegis.core.gesture;

/**
 * Receives the row picked in an options sheet: the raw list item, its position and the sheet's
 * view type.
 */
public interface OptionSelectListener {
    void onOptionSelected(Object option, int position, Integer viewType);
}
