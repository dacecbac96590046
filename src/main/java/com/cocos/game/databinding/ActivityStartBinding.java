/*
 * Binds the start screen's layout. inflate loads R.layout.activity_start and bind looks up its
 * logo image. If the logo is missing, bind throws with the logo's resource name. Otherwise it
 * wraps the root ConstraintLayout and the logo in a new instance.
 */
package com.cocos.game.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cocos.game.MessageBuilder;
import com.cocos.game.R;

import viewutil.ViewFinder;

public final class ActivityStartBinding {
    public final AppCompatImageView logo;

    private ActivityStartBinding(ConstraintLayout rootView, AppCompatImageView logo) {
        this.rootView = rootView;
        this.logo = logo;
    }

    public View getRoot() {
        return getRootLayout();
    }

    /**
     * view must be the layout's ConstraintLayout root. The logo lookup is the only check, and a
     * null result throws before the cast is reached.
     */
    public static ActivityStartBinding bind(View view) {
        int id = R.id.logo;
        AppCompatImageView logo = (AppCompatImageView) ViewFinder.findChildView(view, id);
        if (logo == null) {
            throw new NullPointerException(MessageBuilder.buildMessage("", "").concat(view.getResources().getResourceName(id)));
        }
        return new ActivityStartBinding((ConstraintLayout) view, logo);
    }

    public static ActivityStartBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityStartBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching, so the returned view is the layout root itself. It is added
        // to parent by hand only when requested, in which case parent must be non-null.
        View root = inflater.inflate(R.layout.activity_start, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    private final ConstraintLayout rootView;

    public final ConstraintLayout getRootLayout() {
        return rootView;
    }
}
