/*
 * Wraps the view tree inflated from R.layout.activity_capture in one object whose public final
 * fields give typed access to its ten named child views. Either inflate overload turns the layout
 * into a view and hands it to bind. Bind looks up each child by ID in a fixed order and calls the
 * private constructor only once every lookup has succeeded, so a returned instance never holds a
 * null field. The root must be a FrameLayout, since bind casts it, and getRoot later returns that
 * same root.
 */
package com.lanlenix.optihuella.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.lanlenix.optihuella.GuideOverlay;
import com.lanlenix.optihuella.R;

/**
 * Compatible ViewBinding for R.layout.activity_capture.
 */
public final class ActivityCaptureBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which returns it typed as FrameLayout rather
     * than plain View.
     */
    private final FrameLayout rootView;

    public final MaterialSwitch auto;

    public final ProgressBar busy;

    public final GuideOverlay guide;

    public final PreviewView preview;

    public final MaterialButton shutter;

    public final TextView status;

    public final TextView tips;

    public final MaterialButton torch;

    public final SeekBar zoom;

    public final TextView zoomText;

    /**
     * Private, so instances come only from bind. The arguments are positional and several share a
     * type: status, tips and zoomText are all TextView, and shutter and torch are both
     * MaterialButton. A swapped pair would still compile but wire the wrong view.
     */
    private ActivityCaptureBinding(
            @NonNull FrameLayout rootView,
            @NonNull MaterialSwitch auto,
            @NonNull ProgressBar busy,
            @NonNull GuideOverlay guide,
            @NonNull PreviewView preview,
            @NonNull MaterialButton shutter,
            @NonNull TextView status,
            @NonNull TextView tips,
            @NonNull MaterialButton torch,
            @NonNull SeekBar zoom,
            @NonNull TextView zoomText) {
        this.rootView = rootView;
        this.auto = auto;
        this.busy = busy;
        this.guide = guide;
        this.preview = preview;
        this.shutter = shutter;
        this.status = status;
        this.tips = tips;
        this.torch = torch;
        this.zoom = zoom;
        this.zoomText = zoomText;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the root's own layout parameters from
        // the XML are not resolved against any container.
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates with attachToRoot false and adds the view afterwards, so the parent only
     * supplies layout parameters during inflation. Passing attachToParent true with a null parent
     * fails at parent.addView.
     */
    @NonNull
    public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_capture, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCaptureBinding bind(@NonNull View rootView) {
        
        int id;
        // The id variable is set before each lookup, so after a break it still holds the ID that
        // failed. Lookups run alphabetically by field name, so if both torch and zoom are absent,
        // the error names torch.
        missingId:
        {
            id = R.id.auto;
            MaterialSwitch auto = ViewBindings.findChildViewById(rootView, id);
            if (auto == null) {
                break missingId;
            }

            id = R.id.busy;
            ProgressBar busy = ViewBindings.findChildViewById(rootView, id);
            if (busy == null) {
                break missingId;
            }

            id = R.id.guide;
            GuideOverlay guide = ViewBindings.findChildViewById(rootView, id);
            if (guide == null) {
                break missingId;
            }

            id = R.id.preview;
            PreviewView preview = ViewBindings.findChildViewById(rootView, id);
            if (preview == null) {
                break missingId;
            }

            id = R.id.shutter;
            MaterialButton shutter = ViewBindings.findChildViewById(rootView, id);
            if (shutter == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            id = R.id.tips;
            TextView tips = ViewBindings.findChildViewById(rootView, id);
            if (tips == null) {
                break missingId;
            }

            id = R.id.torch;
            MaterialButton torch = ViewBindings.findChildViewById(rootView, id);
            if (torch == null) {
                break missingId;
            }

            id = R.id.zoom;
            SeekBar zoom = ViewBindings.findChildViewById(rootView, id);
            if (zoom == null) {
                break missingId;
            }

            id = R.id.zoomText;
            TextView zoomText = ViewBindings.findChildViewById(rootView, id);
            if (zoomText == null) {
                break missingId;
            }

            return new ActivityCaptureBinding((FrameLayout) rootView, auto, busy, guide, preview,
                    shutter, status, tips, torch, zoom, zoomText);
        }
        // A missing view throws instead of yielding a partial binding. The message uses the full
        // resource name, e.g. com.lanlenix.optihuella:id/torch.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
