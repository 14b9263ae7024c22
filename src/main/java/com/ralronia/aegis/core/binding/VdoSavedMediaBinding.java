/*
 * Gives typed access to the saved-media sheet: a close button, a title and subtitle, two label and
 * value pairs for file count and used space, and three delete cards, each made of a title, a
 * count, a size and a delete button. inflate creates the layout with the optional parent's layout
 * params without attaching, adds it when asked and calls bind. bind looks up all nineteen child
 * views by id in a fixed order and throws naming the first one missing. The fields are final and
 * set once in the constructor.
 */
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
public final class VdoSavedMediaBinding implements ViewBinding {

    /** The root layout view. */
    @NonNull
    public final LinearLayout rootView;

    /** Button to close the sheet. */
    @NonNull
    public final AppCompatImageButton btnClose;

    /** Sheet title. */
    @NonNull
    public final AppCompatTextView tvClearStorage;

    /** Subtitle under the title. */
    @NonNull
    public final AppCompatTextView tvManageSavedFiles;

    /** Label for the saved file count. */
    @NonNull
    public final AppCompatTextView tvSavedFilesLabel;

    /** Number of saved files. */
    @NonNull
    public final AppCompatTextView tvSavedFilesCount;

    /** Label for the used space. */
    @NonNull
    public final AppCompatTextView tvSavedSizeLabel;

    /** Used space. */
    @NonNull
    public final AppCompatTextView tvSavedSizeValue;

    /** Title of the 7-day card. */
    @NonNull
    public final AppCompatTextView tvDeleteCardTitle1;

    /** Video count unused for 7 days. */
    @NonNull
    public final AppCompatTextView tvDeleteCardCount1;

    /** Size unused for 7 days. */
    @NonNull
    public final AppCompatTextView tvLast7DaysSize;

    /** Deletes videos unused for 7 days. */
    @NonNull
    public final AppCompatImageButton btnDeleteLast7Days;

    /** Title of the one-month card. */
    @NonNull
    public final AppCompatTextView tvDeleteCardTitle2;

    /** Video count unused for a month. */
    @NonNull
    public final AppCompatTextView tvDeleteCardCount2;

    /** Size unused for a month. */
    @NonNull
    public final AppCompatTextView tvLastMonthSize;

    /** Deletes videos unused for a month. */
    @NonNull
    public final AppCompatImageButton btnDeleteLastMonth;

    /** Title of the delete-all card. */
    @NonNull
    public final AppCompatTextView tvDeleteCardTitle3;

    /** Count of all saved videos. */
    @NonNull
    public final AppCompatTextView tvDeleteCardCount3;

    /** Size of all saved videos. */
    @NonNull
    public final AppCompatTextView tvTotalStorageUsed;

    /** Deletes all saved videos. */
    @NonNull
    public final AppCompatImageButton btnDeleteAll;

    /**
     * Of the twenty parameters, fifteen are AppCompatTextView and four AppCompatImageButton, so a
     * swapped pair in bind's call still compiles and binds a field to the wrong view; the order
     * here must follow that call.
     */
    public VdoSavedMediaBinding(
            @NonNull LinearLayout rootView,
            @NonNull AppCompatImageButton btnClose,
            @NonNull AppCompatTextView tvClearStorage,
            @NonNull AppCompatTextView tvManageSavedFiles,
            @NonNull AppCompatTextView tvSavedFilesLabel,
            @NonNull AppCompatTextView tvSavedFilesCount,
            @NonNull AppCompatTextView tvSavedSizeLabel,
            @NonNull AppCompatTextView tvSavedSizeValue,
            @NonNull AppCompatTextView tvDeleteCardTitle1,
            @NonNull AppCompatTextView tvDeleteCardCount1,
            @NonNull AppCompatTextView tvLast7DaysSize,
            @NonNull AppCompatImageButton btnDeleteLast7Days,
            @NonNull AppCompatTextView tvDeleteCardTitle2,
            @NonNull AppCompatTextView tvDeleteCardCount2,
            @NonNull AppCompatTextView tvLastMonthSize,
            @NonNull AppCompatImageButton btnDeleteLastMonth,
            @NonNull AppCompatTextView tvDeleteCardTitle3,
            @NonNull AppCompatTextView tvDeleteCardCount3,
            @NonNull AppCompatTextView tvTotalStorageUsed,
            @NonNull AppCompatImageButton btnDeleteAll
    ) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.tvClearStorage = tvClearStorage;
        this.tvManageSavedFiles = tvManageSavedFiles;
        this.tvSavedFilesLabel = tvSavedFilesLabel;
        this.tvSavedFilesCount = tvSavedFilesCount;
        this.tvSavedSizeLabel = tvSavedSizeLabel;
        this.tvSavedSizeValue = tvSavedSizeValue;
        // The three cards repeat one shape (title, count, size, delete button), so the fields
        // numbered 1, 2 and 3 line up with the 7-day, one-month and all-videos cards.
        this.tvDeleteCardTitle1 = tvDeleteCardTitle1;
        this.tvDeleteCardCount1 = tvDeleteCardCount1;
        this.tvLast7DaysSize = tvLast7DaysSize;
        this.btnDeleteLast7Days = btnDeleteLast7Days;
        this.tvDeleteCardTitle2 = tvDeleteCardTitle2;
        this.tvDeleteCardCount2 = tvDeleteCardCount2;
        this.tvLastMonthSize = tvLastMonthSize;
        this.btnDeleteLastMonth = btnDeleteLastMonth;
        this.tvDeleteCardTitle3 = tvDeleteCardTitle3;
        this.tvDeleteCardCount3 = tvDeleteCardCount3;
        this.tvTotalStorageUsed = tvTotalStorageUsed;
        this.btnDeleteAll = btnDeleteAll;
    }

    /**
     * Typed as LinearLayout, which holds because bind casts the root before constructing.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout and binds the views.
     */
    @NonNull
    public static VdoSavedMediaBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent only supplies layout params for the root; attaching is left to the next
        // step, so bind always receives the inflated root, never the parent.
        View view = inflater.inflate(R.layout.vdo_saved_media, parent, false);
        // parent is marked nullable, but attachToParent true requires a non-null parent, since
        // addView is called on it directly.
        if (attachToParent) {
            parent.addView(view);
        }
        // The view is bound after it is added, so if a child is missing the exception is thrown
        // with the view already attached to parent.
        return bind(view);
    }

    /**
     * Binds the views to a root view.
     */
    @NonNull
    public static VdoSavedMediaBinding bind(@NonNull View rootView) {
        // Kept outside the labeled block so the throw after it can read the id of the failed
        // lookup.
        int id;

        // The return is inside this block, so control reaches the throw below only through one of
        // the breaks.
        missingId: {
            // R.id.btn_close is also used by the option selector layout; the lookup is confined to
            // rootView's descendants, so only this sheet's close button matches.
            id = R.id.btn_close;
            // A view found under this id but of another class fails at this assignment with
            // ClassCastException, since the generic result is cast to the declared type.
            AppCompatImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) break missingId;

            // Example: if btn_close exists but tv_clear_storage and every later view are absent,
            // the break here leaves id at R.id.tv_clear_storage and the remaining seventeen
            // lookups never run.
            id = R.id.tv_clear_storage;
            AppCompatTextView tvClearStorage = ViewBindings.findChildViewById(rootView, id);
            if (tvClearStorage == null) break missingId;

            id = R.id.tv_manage_saved_files;
            AppCompatTextView tvManageSavedFiles = ViewBindings.findChildViewById(rootView, id);
            if (tvManageSavedFiles == null) break missingId;

            id = R.id.tv_saved_files_label;
            AppCompatTextView tvSavedFilesLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvSavedFilesLabel == null) break missingId;

            id = R.id.tv_saved_files_count;
            AppCompatTextView tvSavedFilesCount = ViewBindings.findChildViewById(rootView, id);
            if (tvSavedFilesCount == null) break missingId;

            id = R.id.tv_saved_size_label;
            AppCompatTextView tvSavedSizeLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvSavedSizeLabel == null) break missingId;

            id = R.id.tv_saved_size_value;
            AppCompatTextView tvSavedSizeValue = ViewBindings.findChildViewById(rootView, id);
            if (tvSavedSizeValue == null) break missingId;

            // First delete card: title, count, size, then its delete button; the second and third
            // cards below follow the same four-step order.
            id = R.id.tv_delete_card_title_1;
            AppCompatTextView tvDeleteCardTitle1 = ViewBindings.findChildViewById(rootView, id);
            if (tvDeleteCardTitle1 == null) break missingId;

            id = R.id.tv_delete_card_count_1;
            AppCompatTextView tvDeleteCardCount1 = ViewBindings.findChildViewById(rootView, id);
            if (tvDeleteCardCount1 == null) break missingId;

            id = R.id.tv_last_7_days_size;
            AppCompatTextView tvLast7DaysSize = ViewBindings.findChildViewById(rootView, id);
            if (tvLast7DaysSize == null) break missingId;

            id = R.id.btn_delete_last_7_days;
            AppCompatImageButton btnDeleteLast7Days = ViewBindings.findChildViewById(rootView, id);
            if (btnDeleteLast7Days == null) break missingId;

            id = R.id.tv_delete_card_title_2;
            AppCompatTextView tvDeleteCardTitle2 = ViewBindings.findChildViewById(rootView, id);
            if (tvDeleteCardTitle2 == null) break missingId;

            id = R.id.tv_delete_card_count_2;
            AppCompatTextView tvDeleteCardCount2 = ViewBindings.findChildViewById(rootView, id);
            if (tvDeleteCardCount2 == null) break missingId;

            id = R.id.tv_last_month_size;
            AppCompatTextView tvLastMonthSize = ViewBindings.findChildViewById(rootView, id);
            if (tvLastMonthSize == null) break missingId;

            id = R.id.btn_delete_last_month;
            AppCompatImageButton btnDeleteLastMonth = ViewBindings.findChildViewById(rootView, id);
            if (btnDeleteLastMonth == null) break missingId;

            // Third card; its size view is tv_total_storage_used rather than a tv_last_ name like
            // the other two cards.
            id = R.id.tv_delete_card_title_3;
            AppCompatTextView tvDeleteCardTitle3 = ViewBindings.findChildViewById(rootView, id);
            if (tvDeleteCardTitle3 == null) break missingId;

            id = R.id.tv_delete_card_count_3;
            AppCompatTextView tvDeleteCardCount3 = ViewBindings.findChildViewById(rootView, id);
            if (tvDeleteCardCount3 == null) break missingId;

            id = R.id.tv_total_storage_used;
            AppCompatTextView tvTotalStorageUsed = ViewBindings.findChildViewById(rootView, id);
            if (tvTotalStorageUsed == null) break missingId;

            // Last lookup; a null here still throws, naming btn_delete_all, after eighteen views
            // were found.
            id = R.id.btn_delete_all;
            AppCompatImageButton btnDeleteAll = ViewBindings.findChildViewById(rootView, id);
            if (btnDeleteAll == null) break missingId;

            // Reached only when all nineteen lookups succeeded; a root that is not a LinearLayout
            // throws ClassCastException here instead of the missing-view error.
            return new VdoSavedMediaBinding(
                    (LinearLayout) rootView,
                    btnClose,
                    tvClearStorage,
                    tvManageSavedFiles,
                    tvSavedFilesLabel,
                    tvSavedFilesCount,
                    tvSavedSizeLabel,
                    tvSavedSizeValue,
                    tvDeleteCardTitle1,
                    tvDeleteCardCount1,
                    tvLast7DaysSize,
                    btnDeleteLast7Days,
                    tvDeleteCardTitle2,
                    tvDeleteCardCount2,
                    tvLastMonthSize,
                    btnDeleteLastMonth,
                    tvDeleteCardTitle3,
                    tvDeleteCardCount3,
                    tvTotalStorageUsed,
                    btnDeleteAll
            );
        }
        // getResourceName turns id into its package:type/entry name, so a missing delete-all
        // button gives a message ending in id/btn_delete_all.
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id))
        );
    }
}
