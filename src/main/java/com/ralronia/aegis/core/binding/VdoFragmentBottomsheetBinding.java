/*
 * Binds the options sheet layout: inflate creates it with the optional parent's layout params,
 * adds it to that parent when asked, and passes the root to bind. bind requires one RecyclerView
 * with id list among the root's descendants and a FrameLayout root.
 */
package com.ralronia.aegis.core.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

/**
 * ViewBinding class for the `vdo_fragment_bottomsheet` layout: the options sheet's list.
 */
public final class VdoFragmentBottomsheetBinding implements ViewBinding {

    /** The root layout view. */
    @NonNull
    public final FrameLayout rootView;

    /** The list of options. */
    @NonNull
    public final RecyclerView list;

    public VdoFragmentBottomsheetBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView list) {
        this.rootView = rootView;
        this.list = list;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static VdoFragmentBottomsheetBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        View view = inflater.inflate(R.layout.vdo_fragment_bottomsheet, parent, false);
        // attachToParent may only be true with a non-null parent, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static VdoFragmentBottomsheetBinding bind(@NonNull View rootView) {
        int id = R.id.list;
        RecyclerView list = ViewBindings.findChildViewById(rootView, id);
        if (list == null) {
            // Example: a root holding no list view throws with a message ending in id/list.
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }
        // A root of another type throws ClassCastException here even though list was found.
        return new VdoFragmentBottomsheetBinding((FrameLayout) rootView, list);
    }
}
