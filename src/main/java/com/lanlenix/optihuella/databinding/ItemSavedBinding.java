/*
 * Binds one row of R.layout.item_saved, a LinearLayout holding the views sub, thumb and title,
 * into final fields for typed access. Inflate hands the new root to bind, which checks title last
 * and constructs the binding only if all three IDs resolve. Otherwise it throws
 * NullPointerException naming the missing entry, for example com.lanlenix.optihuella:id/thumb.
 */
package com.lanlenix.optihuella.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanlenix.optihuella.R;

/**
 * Compatible ViewBinding for R.layout.item_saved.
 */
public final class ItemSavedBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView sub;

    public final ImageView thumb;

    public final TextView title;

    private ItemSavedBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView sub,
            @NonNull ImageView thumb,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.sub = sub;
        this.thumb = thumb;
        this.title = title;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSavedBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With a non-null parent and attachToParent false, the parent only informs layout parameters
     * and the caller stays responsible for adding the view. With attachToParent true, this method
     * calls parent.addView itself.
     */
    @NonNull
    public static ItemSavedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_saved, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSavedBinding bind(@NonNull View rootView) {
        
        int id;
        // id tracks the current lookup, so after a break it names the absent view. If thumb and
        // title are both missing, thumb is reported because it is checked first.
        missingId:
        {
            id = R.id.sub;
            TextView sub = ViewBindings.findChildViewById(rootView, id);
            if (sub == null) {
                break missingId;
            }

            id = R.id.thumb;
            ImageView thumb = ViewBindings.findChildViewById(rootView, id);
            if (thumb == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            return new ItemSavedBinding((LinearLayout) rootView, sub, thumb, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
