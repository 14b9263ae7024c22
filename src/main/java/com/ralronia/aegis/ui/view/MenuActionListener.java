/*
 * Opens the bottom sheets the control view asks for: an options sheet whose picks go to the
 * fragment's menu selection listener, and a saved-media sheet told which media is playing. Both
 * are shown in the fragment's child fragment manager and tagged with their class names.
 */
package com.ralronia.aegis.ui.view;

import android.os.Bundle;

import com.ralronia.aegis.core.gesture.MenuListener;
import com.ralronia.aegis.core.gesture.ManageSavedMediaSheet;
import com.ralronia.aegis.ui.view.internal.OptionsBottomSheet;

import java.util.ArrayList;
import java.util.List;

public final class MenuActionListener implements MenuListener {
    public final VdoPlayerUIFragment fragment;

    public MenuActionListener(VdoPlayerUIFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShowOptions(int menuType, String selectedIndex, List options) {
        // The options are copied into a new ArrayList before they are handed to the sheet.
        OptionsBottomSheet optionsBottomSheetFragment = OptionsBottomSheet.Companion.newInstance(menuType, selectedIndex, new ArrayList(options));
        optionsBottomSheetFragment.setActionCallBack(fragment.menuSelectionListener);
        optionsBottomSheetFragment.show(fragment.getChildFragmentManager(), OptionsBottomSheet.class.getName());
    }

    @Override
    public void onManageSavedMedia() {
        // Needs fragment.player, which PlayerInitHandler.onInitializationSuccess sets.
        String mediaId = fragment.player.getCurrentMedia().mediaId;
        Bundle bundle = new Bundle();
        bundle.putString("current_playing_media_id", mediaId);
        ManageSavedMediaSheet manageSavedMedia = new ManageSavedMediaSheet();
        manageSavedMedia.setArguments(bundle);
        manageSavedMedia.show(fragment.getChildFragmentManager(), ManageSavedMediaSheet.class.getName());
    }
}
