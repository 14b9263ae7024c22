package com.ralronia.aegis.core.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

/**
 * ViewBinding class for the `vdo_saved_media` layout (the manage-saved-media sheet).
 */
public final class SavedMediaBinding implements ViewBinding {

    /** The root layout view. */
    @NonNull
    public final LinearLayout rootView;

    /** Button to close the sheet. */
    @NonNull
    public final AppCompatImageButton closeButton;

    /** Sheet title. */
    @NonNull
    public final AppCompatTextView clearStorage;

    /** Subtitle under the title. */
    @NonNull
    public final AppCompatTextView manageYourSavedViedosFiles;

    /** Label for the saved file count. */
    @NonNull
    public final AppCompatTextView savedFilesLabel;

    /** Number of saved files. */
    @NonNull
    public final AppCompatTextView txvLastDelta;

    /** Label for the used space. */
    @NonNull
    public final AppCompatTextView savedSizeLabel;

    /** Used space. */
    @NonNull
    public final AppCompatTextView savedSizeValue;

    /** Title of the 7-day card. */
    @NonNull
    public final AppCompatTextView deleteCardTitle1;

    /** Video count unused for 7 days. */
    @NonNull
    public final AppCompatTextView txvLastDelta1;

    /** Size unused for 7 days. */
    @NonNull
    public final AppCompatTextView txvLastDeltaBytes;

    /** Deletes videos unused for 7 days. */
    @NonNull
    public final AppCompatImageButton last7buttonDel;

    /** Title of the one-month card. */
    @NonNull
    public final AppCompatTextView deleteCardTitle2;

    /** Video count unused for a month. */
    @NonNull
    public final AppCompatTextView txvLastDelta2;

    /** Size unused for a month. */
    @NonNull
    public final AppCompatTextView txvPrevDeltaBytes;

    /** Deletes videos unused for a month. */
    @NonNull
    public final AppCompatImageButton last31ButtonDel;

    /** Title of the delete-all card. */
    @NonNull
    public final AppCompatTextView deleteCardTitle3;

    /** Count of all saved videos. */
    @NonNull
    public final AppCompatTextView txvLastDelta3;

    /** Size of all saved videos. */
    @NonNull
    public final AppCompatTextView totalStorageUsed;

    /** Deletes all saved videos. */
    @NonNull
    public final AppCompatImageButton deleteAllbuttonDel;

    public SavedMediaBinding(
            @NonNull LinearLayout rootView,
            @NonNull AppCompatImageButton closeButton,
            @NonNull AppCompatTextView clearStorage,
            @NonNull AppCompatTextView manageYourSavedViedosFiles,
            @NonNull AppCompatTextView savedFilesLabel,
            @NonNull AppCompatTextView txvLastDelta,
            @NonNull AppCompatTextView savedSizeLabel,
            @NonNull AppCompatTextView savedSizeValue,
            @NonNull AppCompatTextView deleteCardTitle1,
            @NonNull AppCompatTextView txvLastDelta1,
            @NonNull AppCompatTextView txvLastDeltaBytes,
            @NonNull AppCompatImageButton last7buttonDel,
            @NonNull AppCompatTextView deleteCardTitle2,
            @NonNull AppCompatTextView txvLastDelta2,
            @NonNull AppCompatTextView txvPrevDeltaBytes,
            @NonNull AppCompatImageButton last31ButtonDel,
            @NonNull AppCompatTextView deleteCardTitle3,
            @NonNull AppCompatTextView txvLastDelta3,
            @NonNull AppCompatTextView totalStorageUsed,
            @NonNull AppCompatImageButton deleteAllbuttonDel
    ) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.clearStorage = clearStorage;
        this.manageYourSavedViedosFiles = manageYourSavedViedosFiles;
        this.savedFilesLabel = savedFilesLabel;
        this.txvLastDelta = txvLastDelta;
        this.savedSizeLabel = savedSizeLabel;
        this.savedSizeValue = savedSizeValue;
        this.deleteCardTitle1 = deleteCardTitle1;
        this.txvLastDelta1 = txvLastDelta1;
        this.txvLastDeltaBytes = txvLastDeltaBytes;
        this.last7buttonDel = last7buttonDel;
        this.deleteCardTitle2 = deleteCardTitle2;
        this.txvLastDelta2 = txvLastDelta2;
        this.txvPrevDeltaBytes = txvPrevDeltaBytes;
        this.last31ButtonDel = last31ButtonDel;
        this.deleteCardTitle3 = deleteCardTitle3;
        this.txvLastDelta3 = txvLastDelta3;
        this.totalStorageUsed = totalStorageUsed;
        this.deleteAllbuttonDel = deleteAllbuttonDel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout and binds the views.
     */
    @NonNull
    public static SavedMediaBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        View view = inflater.inflate(R.layout.vdo_saved_media, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Binds the views to a root view.
     */
    @NonNull
    public static SavedMediaBinding bind(@NonNull View rootView) {
        int id;

        missingId: {
            id = R.id.btn_close;
            AppCompatImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) break missingId;

            id = R.id.tv_clear_storage;
            AppCompatTextView clearStorage = ViewBindings.findChildViewById(rootView, id);
            if (clearStorage == null) break missingId;

            id = R.id.tv_manage_saved_files;
            AppCompatTextView manageYourSavedViedosFiles = ViewBindings.findChildViewById(rootView, id);
            if (manageYourSavedViedosFiles == null) break missingId;

            id = R.id.tv_saved_files_label;
            AppCompatTextView savedFilesLabel = ViewBindings.findChildViewById(rootView, id);
            if (savedFilesLabel == null) break missingId;

            id = R.id.tv_saved_files_count;
            AppCompatTextView txvLastDelta = ViewBindings.findChildViewById(rootView, id);
            if (txvLastDelta == null) break missingId;

            id = R.id.tv_saved_size_label;
            AppCompatTextView savedSizeLabel = ViewBindings.findChildViewById(rootView, id);
            if (savedSizeLabel == null) break missingId;

            id = R.id.tv_saved_size_value;
            AppCompatTextView savedSizeValue = ViewBindings.findChildViewById(rootView, id);
            if (savedSizeValue == null) break missingId;

            id = R.id.tv_delete_card_title_1;
            AppCompatTextView deleteCardTitle1 = ViewBindings.findChildViewById(rootView, id);
            if (deleteCardTitle1 == null) break missingId;

            id = R.id.tv_delete_card_count_1;
            AppCompatTextView txvLastDelta1 = ViewBindings.findChildViewById(rootView, id);
            if (txvLastDelta1 == null) break missingId;

            id = R.id.tv_last_7_days_size;
            AppCompatTextView txvLastDeltaBytes = ViewBindings.findChildViewById(rootView, id);
            if (txvLastDeltaBytes == null) break missingId;

            id = R.id.btn_delete_last_7_days;
            AppCompatImageButton last7buttonDel = ViewBindings.findChildViewById(rootView, id);
            if (last7buttonDel == null) break missingId;

            id = R.id.tv_delete_card_title_2;
            AppCompatTextView deleteCardTitle2 = ViewBindings.findChildViewById(rootView, id);
            if (deleteCardTitle2 == null) break missingId;

            id = R.id.tv_delete_card_count_2;
            AppCompatTextView txvLastDelta2 = ViewBindings.findChildViewById(rootView, id);
            if (txvLastDelta2 == null) break missingId;

            id = R.id.tv_last_month_size;
            AppCompatTextView txvPrevDeltaBytes = ViewBindings.findChildViewById(rootView, id);
            if (txvPrevDeltaBytes == null) break missingId;

            id = R.id.btn_delete_last_month;
            AppCompatImageButton last31ButtonDel = ViewBindings.findChildViewById(rootView, id);
            if (last31ButtonDel == null) break missingId;

            id = R.id.tv_delete_card_title_3;
            AppCompatTextView deleteCardTitle3 = ViewBindings.findChildViewById(rootView, id);
            if (deleteCardTitle3 == null) break missingId;

            id = R.id.tv_delete_card_count_3;
            AppCompatTextView txvLastDelta3 = ViewBindings.findChildViewById(rootView, id);
            if (txvLastDelta3 == null) break missingId;

            id = R.id.tv_total_storage_used;
            AppCompatTextView totalStorageUsed = ViewBindings.findChildViewById(rootView, id);
            if (totalStorageUsed == null) break missingId;

            id = R.id.btn_delete_all;
            AppCompatImageButton deleteAllbuttonDel = ViewBindings.findChildViewById(rootView, id);
            if (deleteAllbuttonDel == null) break missingId;

            return new SavedMediaBinding(
                    (LinearLayout) rootView,
                    closeButton,
                    clearStorage,
                    manageYourSavedViedosFiles,
                    savedFilesLabel,
                    txvLastDelta,
                    savedSizeLabel,
                    savedSizeValue,
                    deleteCardTitle1,
                    txvLastDelta1,
                    txvLastDeltaBytes,
                    last7buttonDel,
                    deleteCardTitle2,
                    txvLastDelta2,
                    txvPrevDeltaBytes,
                    last31ButtonDel,
                    deleteCardTitle3,
                    txvLastDelta3,
                    totalStorageUsed,
                    deleteAllbuttonDel
            );
        }
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id))
        );
    }
}
