/*
 * Connects FormatFragment to its inflated layout. The constructor looks up the feed container and
 * the five action views in source, stores the container in the fragment's flFeed field, and routes
 * each action view's clicks to the fragment's onClick. Each clickable view is kept in a field so
 * that unbind can later detach its listener, and unbind must be called at most once per binding.
 */
package com.aldenex.removal.elf.ui;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import universal.watermark.removal.elf.R;

public class FormatFragment_ViewBinding implements Unbinder {
    private FormatFragment target;

    private View viewVideo;
    private View viewAudio;
    private View viewPdf;
    private View viewZip;
    private View viewImage;

    public FormatFragment_ViewBinding(FormatFragment target, View source) {
        this.target = target;

        // The findRequiredView variants throw if the id is absent from source, so the layout must
        // contain all six ids.
        target.flFeed = Utils.findRequiredViewAsType(source, R.id.fl_feed, "field 'flFeed'", FrameLayout.class);
        viewVideo = Utils.findRequiredView(source, com.aldenex.removal.elf.R.id.video, "method 'onClick'");
        // DebouncingOnClickListener drops clicks that arrive before the main thread re-enables it,
        // so a quick double tap does not call onClick twice.
        viewVideo.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        viewAudio = Utils.findRequiredView(source, com.aldenex.removal.elf.R.id.audio, "method 'onClick'");
        viewAudio.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        viewPdf = Utils.findRequiredView(source, com.aldenex.removal.elf.R.id.pdf, "method 'onClick'");
        viewPdf.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        viewZip = Utils.findRequiredView(source, com.aldenex.removal.elf.R.id.zip, "method 'onClick'");
        viewZip.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        viewImage = Utils.findRequiredView(source, com.aldenex.removal.elf.R.id.image, "method 'onClick'");
        viewImage.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
    }

    @Override
    public void unbind() {
        FormatFragment target = this.target;
        // A null target marks a binding already cleared, so a second unbind fails here instead of
        // touching nulled fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.flFeed = null;

        // Removing the listeners lets the views stop referencing the fragment.
        viewVideo.setOnClickListener(null);
        viewVideo = null;
        viewAudio.setOnClickListener(null);
        viewAudio = null;
        viewPdf.setOnClickListener(null);
        viewPdf = null;
        viewZip.setOnClickListener(null);
        viewZip = null;
        viewImage.setOnClickListener(null);
        viewImage = null;
    }
}
