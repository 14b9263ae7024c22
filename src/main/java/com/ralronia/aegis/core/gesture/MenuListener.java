package com.ralronia.aegis.core.gesture;

import java.util.List;

/**
 * Opens the control view's menus: an options sheet of the given type, or the saved media sheet.
 * Shape as implemented by MenuActionListener.
 */
public interface MenuListener {
    void onShowOptions(int menuType, String selectedIndex, List options);

    void onManageSavedMedia();
}
