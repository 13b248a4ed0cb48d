/*
 * Gives typed, non-null access to the twenty named child views of R.layout.activity_process, whose
 * root is a ScrollView. Callers either use an inflate overload or hand an existing root to bind,
 * and both routes end in bind. Bind fetches each child by ID in alphabetical order of field name
 * and constructs the binding only after the last lookup, for threshold, succeeds. The fields are
 * final and set only in the private constructor, so a binding always reflects the single view tree
 * it was built from and never changes its views afterwards.
 */
package com.lanlenix.optihuella.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.lanlenix.optihuella.R;

/**
 * Compatible ViewBinding for R.layout.activity_process.
 */
public final class ActivityProcessBinding implements ViewBinding {
    /**
     * The ScrollView that bind received, returned unchanged by getRoot.
     */
    private final ScrollView rootView;

    public final ProgressBar busy;

    /**
     * center, enhance, hires, invert and showOriginal are all MaterialSwitch. The binding exposes
     * each switch directly and sets no state or listeners, leaving both to callers.
     */
    public final MaterialSwitch center;

    /**
     * colorBlack, colorBlue and colorGroup are each found by their own ID from the root, not
     * through the group, so all three IDs must be present in the layout.
     */
    public final MaterialButton colorBlack;

    public final MaterialButton colorBlue;

    public final MaterialButtonToggleGroup colorGroup;

    /**
     * contrast and threshold share the SeekBar type, and contrastLabel shares TextView with
     * issues, pattern and quality. The compiler cannot catch any of these being passed in swapped
     * positions.
     */
    public final SeekBar contrast;

    public final TextView contrastLabel;

    public final MaterialSwitch enhance;

    /**
     * Typed as the platform Spinner, so the view with ID finger must be a Spinner or a subclass.
     * Otherwise bind fails with a cast error instead of the missing-view message.
     */
    public final Spinner finger;

    public final MaterialSwitch hires;

    public final MaterialSwitch invert;

    public final TextView issues;

    /**
     * Held as TextInputEditText, an EditText subclass, so callers can read and edit its text
     * without a further cast.
     */
    public final TextInputEditText name;

    public final TextView pattern;

    public final TextView quality;

    public final ImageView result;

    public final MaterialButton retry;

    public final MaterialButton save;

    public final MaterialSwitch showOriginal;

    public final SeekBar threshold;

    /**
     * Takes twenty-one views in the same order as the fields. Any two of the five MaterialSwitch
     * arguments could be swapped without a compile error, so changes here must be matched in the
     * call inside bind.
     */
    private ActivityProcessBinding(
            @NonNull ScrollView rootView,
            @NonNull ProgressBar busy,
            @NonNull MaterialSwitch center,
            @NonNull MaterialButton colorBlack,
            @NonNull MaterialButton colorBlue,
            @NonNull MaterialButtonToggleGroup colorGroup,
            @NonNull SeekBar contrast,
            @NonNull TextView contrastLabel,
            @NonNull MaterialSwitch enhance,
            @NonNull Spinner finger,
            @NonNull MaterialSwitch hires,
            @NonNull MaterialSwitch invert,
            @NonNull TextView issues,
            @NonNull TextInputEditText name,
            @NonNull TextView pattern,
            @NonNull TextView quality,
            @NonNull ImageView result,
            @NonNull MaterialButton retry,
            @NonNull MaterialButton save,
            @NonNull MaterialSwitch showOriginal,
            @NonNull SeekBar threshold) {
        this.rootView = rootView;
        this.busy = busy;
        this.center = center;
        this.colorBlack = colorBlack;
        this.colorBlue = colorBlue;
        this.colorGroup = colorGroup;
        this.contrast = contrast;
        this.contrastLabel = contrastLabel;
        this.enhance = enhance;
        this.finger = finger;
        this.hires = hires;
        this.invert = invert;
        this.issues = issues;
        this.name = name;
        this.pattern = pattern;
        this.quality = quality;
        this.result = result;
        this.retry = retry;
        this.save = save;
        this.showOriginal = showOriginal;
        this.threshold = threshold;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityProcessBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent, so the root's layout attributes from the XML are dropped and the
        // view is left unattached.
        return inflate(inflater, null, false);
    }

    /**
     * Inflation never attaches directly; the view is added with addView afterwards only when
     * attachToParent is true, which then needs a non-null parent. A non-null parent with false
     * only lends its layout parameters.
     */
    @NonNull
    public static ActivityProcessBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_process, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityProcessBinding bind(@NonNull View rootView) {
        
        int id;
        // On the first null lookup this block is left and id holds that lookup's ID. For example,
        // if name and save are both missing, id is R.id.name, because name is checked before save.
        missingId:
        {
            id = R.id.busy;
            ProgressBar busy = ViewBindings.findChildViewById(rootView, id);
            if (busy == null) {
                break missingId;
            }

            id = R.id.center;
            MaterialSwitch center = ViewBindings.findChildViewById(rootView, id);
            if (center == null) {
                break missingId;
            }

            id = R.id.colorBlack;
            MaterialButton colorBlack = ViewBindings.findChildViewById(rootView, id);
            if (colorBlack == null) {
                break missingId;
            }

            id = R.id.colorBlue;
            MaterialButton colorBlue = ViewBindings.findChildViewById(rootView, id);
            if (colorBlue == null) {
                break missingId;
            }

            id = R.id.colorGroup;
            MaterialButtonToggleGroup colorGroup = ViewBindings.findChildViewById(rootView, id);
            if (colorGroup == null) {
                break missingId;
            }

            id = R.id.contrast;
            SeekBar contrast = ViewBindings.findChildViewById(rootView, id);
            if (contrast == null) {
                break missingId;
            }

            id = R.id.contrastLabel;
            TextView contrastLabel = ViewBindings.findChildViewById(rootView, id);
            if (contrastLabel == null) {
                break missingId;
            }

            id = R.id.enhance;
            MaterialSwitch enhance = ViewBindings.findChildViewById(rootView, id);
            if (enhance == null) {
                break missingId;
            }

            id = R.id.finger;
            Spinner finger = ViewBindings.findChildViewById(rootView, id);
            if (finger == null) {
                break missingId;
            }

            id = R.id.hires;
            MaterialSwitch hires = ViewBindings.findChildViewById(rootView, id);
            if (hires == null) {
                break missingId;
            }

            id = R.id.invert;
            MaterialSwitch invert = ViewBindings.findChildViewById(rootView, id);
            if (invert == null) {
                break missingId;
            }

            id = R.id.issues;
            TextView issues = ViewBindings.findChildViewById(rootView, id);
            if (issues == null) {
                break missingId;
            }

            id = R.id.name;
            TextInputEditText name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            id = R.id.pattern;
            TextView pattern = ViewBindings.findChildViewById(rootView, id);
            if (pattern == null) {
                break missingId;
            }

            id = R.id.quality;
            TextView quality = ViewBindings.findChildViewById(rootView, id);
            if (quality == null) {
                break missingId;
            }

            id = R.id.result;
            ImageView result = ViewBindings.findChildViewById(rootView, id);
            if (result == null) {
                break missingId;
            }

            id = R.id.retry;
            MaterialButton retry = ViewBindings.findChildViewById(rootView, id);
            if (retry == null) {
                break missingId;
            }

            id = R.id.save;
            MaterialButton save = ViewBindings.findChildViewById(rootView, id);
            if (save == null) {
                break missingId;
            }

            id = R.id.showOriginal;
            MaterialSwitch showOriginal = ViewBindings.findChildViewById(rootView, id);
            if (showOriginal == null) {
                break missingId;
            }

            id = R.id.threshold;
            SeekBar threshold = ViewBindings.findChildViewById(rootView, id);
            if (threshold == null) {
                break missingId;
            }

            // Casting to ScrollView throws ClassCastException if the root is any other view type,
            // even when every child ID was found.
            return new ActivityProcessBinding((ScrollView) rootView, busy, center, colorBlack,
                    colorBlue, colorGroup, contrast, contrastLabel, enhance, finger, hires, invert,
                    issues, name, pattern, quality, result, retry, save, showOriginal, threshold);
        }
        // No partial binding is returned. The exception names the missing ID in package:id/entry
        // form, e.g. com.lanlenix.optihuella:id/save.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
