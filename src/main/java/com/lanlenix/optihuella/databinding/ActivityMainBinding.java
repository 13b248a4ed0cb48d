/*
 * Binds the view tree of R.layout.activity_main, whose LinearLayout root holds eight named child
 * views, into public final fields that callers use instead of repeated ID lookups. Either inflate
 * overload inflates the layout and passes the root to bind. Bind resolves every child by ID and
 * builds the binding only when all eight are found, so the fields are never null on a returned
 * instance.
 */
package com.lanlenix.optihuella.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lanlenix.optihuella.R;

/**
 * Compatible ViewBinding for R.layout.activity_main.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Returned by getRoot as the same object given to bind, already narrowed to LinearLayout.
     */
    private final LinearLayout rootView;

    public final TextView brand;

    public final TextView empty;

    public final MaterialButton importPhoto;

    /**
     * Typed as RecyclerView, so the layout entry with ID list must be that class or a subclass.
     * Any other view class there fails with a cast error at the assignment in bind rather than
     * returning the wrong type.
     */
    public final RecyclerView list;

    public final ImageButton menu;

    public final MaterialButton scan;

    public final MaterialButton sign;

    public final MaterialButton stampPdf;

    /**
     * Positional arguments must follow the field order. importPhoto, scan, sign and stampPdf are
     * all MaterialButton, so swapping any two compiles yet binds the wrong button.
     */
    private ActivityMainBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView brand,
            @NonNull TextView empty,
            @NonNull MaterialButton importPhoto,
            @NonNull RecyclerView list,
            @NonNull ImageButton menu,
            @NonNull MaterialButton scan,
            @NonNull MaterialButton sign,
            @NonNull MaterialButton stampPdf) {
        this.rootView = rootView;
        this.brand = brand;
        this.empty = empty;
        this.importPhoto = importPhoto;
        this.list = list;
        this.menu = menu;
        this.scan = scan;
        this.sign = sign;
        this.stampPdf = stampPdf;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When a parent is given, it is used only so the inflater can build fitting layout parameters.
     * Attaching is done separately with addView, which needs a non-null parent whenever
     * attachToParent is true.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        
        int id;
        // Each check leaves this labeled block on the first null and skips the constructor. If
        // both menu and scan are absent, id still equals R.id.menu when the block exits, because
        // menu is looked up first.
        missingId:
        {
            id = R.id.brand;
            TextView brand = ViewBindings.findChildViewById(rootView, id);
            if (brand == null) {
                break missingId;
            }

            id = R.id.empty;
            TextView empty = ViewBindings.findChildViewById(rootView, id);
            if (empty == null) {
                break missingId;
            }

            id = R.id.importPhoto;
            MaterialButton importPhoto = ViewBindings.findChildViewById(rootView, id);
            if (importPhoto == null) {
                break missingId;
            }

            id = R.id.list;
            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.menu;
            ImageButton menu = ViewBindings.findChildViewById(rootView, id);
            if (menu == null) {
                break missingId;
            }

            id = R.id.scan;
            MaterialButton scan = ViewBindings.findChildViewById(rootView, id);
            if (scan == null) {
                break missingId;
            }

            id = R.id.sign;
            MaterialButton sign = ViewBindings.findChildViewById(rootView, id);
            if (sign == null) {
                break missingId;
            }

            id = R.id.stampPdf;
            MaterialButton stampPdf = ViewBindings.findChildViewById(rootView, id);
            if (stampPdf == null) {
                break missingId;
            }

            return new ActivityMainBinding((LinearLayout) rootView, brand, empty, importPhoto, list,
                    menu, scan, sign, stampPdf);
        }
        // Missing views are fatal; the message gives the resource name, such as
        // com.lanlenix.optihuella:id/list.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
