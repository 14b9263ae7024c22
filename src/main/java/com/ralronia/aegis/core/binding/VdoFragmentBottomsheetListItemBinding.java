package com.ralronia.aegis.core.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

/**
 * ViewBinding class for the `vdo_fragment_bottomsheet_list_item` layout.
 * This class provides type-safe access to the views in the bottomsheet list item layout.
 */
public final class VdoFragmentBottomsheetListItemBinding implements ViewBinding {

    /** The root layout view. */
    @NonNull
    public final LinearLayout rootView;

    /** Icon representing the list item. */
    @NonNull
    public final ImageView icon;

    /** Title text of the list item. */
    @NonNull
    public final TextView textTitle;

    /**
     * Constructor to initialize the binding class.
     * @param rootView Root view of the layout.
     * @param icon Icon view in the layout.
     * @param textTitle Title text view in the layout.
     */
    public VdoFragmentBottomsheetListItemBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageView icon,
            @NonNull TextView textTitle
    ) {
        // Parameter order here must match the argument order used in bind, because it is the only
        // place the fields are set.
        this.rootView = rootView;
        this.icon = icon;
        this.textTitle = textTitle;
    }

    /**
     * Returns the root view of the layout.
     *
     * @return The root view.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout and binds the views.
     *
     * @param inflater LayoutInflater instance.
     * @param parent Parent view to attach the layout.
     * @param attachToParent Whether to attach the inflated layout to the parent.
     * @return VdoFragmentBottomsheetListItemBinding instance.
     */
    @NonNull
    public static VdoFragmentBottomsheetListItemBinding inflate(
            @NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attachToParent false so the returned view is always the layout root rather
        // than parent, which bind requires; parent is still passed so its layout params apply.
        View view = inflater.inflate(R.layout.vdo_fragment_bottomsheet_list_item, parent, false);
        if (attachToParent) {
            // Attaching happens only after inflation, so the same root view is bound whether or
            // not it is added.
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Binds the views to a root view.
     *
     * @param rootView Root view of the layout.
     * @return VdoFragmentBottomsheetListItemBinding instance.
     * @throws NullPointerException if any required view is missing.
     */
    @NonNull
    public static VdoFragmentBottomsheetListItemBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup records its id before searching, so a break leaves id naming the first
        // missing view for the exception message.
        missingId: {
            id = R.id.icon;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);

            if (icon == null) break missingId;

            id = R.id.textTitle;
            TextView textTitle = ViewBindings.findChildViewById(rootView, id);

            if (textTitle == null) break missingId;

            // The cast requires the layout root to be a LinearLayout; any other root type throws
            // ClassCastException instead of the missing-view error.
            return new VdoFragmentBottomsheetListItemBinding((LinearLayout) rootView, icon, textTitle);
        }

        // Reached only through a break, so id always holds a resolvable resource id from this
        // layout.
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id))
        );
    }
}
