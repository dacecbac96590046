/*
 * Binds the feedback screen's layout. inflate loads R.layout.activity_feedback and passes its root
 * to bind. bind looks up nine child views by id and wraps them, together with the root, in a new
 * instance. The lookups stop at the first missing view and throw, so an instance exists only when
 * all nine views were found. getRoot and getRootLayout return the same root ConstraintLayout, the
 * first typed as View.
 */
package com.cocos.game.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cocos.game.MessageBuilder;
import com.cocos.game.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import viewutil.ViewFinder;

public final class ActivityFeedbackBinding {
    public final MaterialButton btnFeedback;

    public final TextInputEditText etEmail;

    public final TextInputEditText etId;

    public final TextInputEditText etMessage;

    public final TextInputLayout idLayout;

    public final LinearLayout layout;

    public final TextInputLayout msgLayout;

    public final TextView tvNet;

    public final TextInputLayout urlLayout;

    /**
     * Private, so instances come only from bind, after every view has been checked to be non-null.
     */
    private ActivityFeedbackBinding(ConstraintLayout rootView, MaterialButton btnFeedback, TextInputEditText etEmail, TextInputEditText etId, TextInputEditText etMessage, TextInputLayout idLayout, LinearLayout layout, TextInputLayout msgLayout, TextView tvNet, TextInputLayout urlLayout) {
        this.rootView = rootView;
        this.btnFeedback = btnFeedback;
        this.etEmail = etEmail;
        this.etId = etId;
        this.etMessage = etMessage;
        this.idLayout = idLayout;
        this.layout = layout;
        this.msgLayout = msgLayout;
        this.tvNet = tvNet;
        this.urlLayout = urlLayout;
    }

    public View getRoot() {
        return getRootLayout();
    }

    /**
     * view must be a ConstraintLayout, or the final cast throws ClassCastException. Each lookup is
     * nested inside the previous null check, and id is reassigned before each one, so on failure
     * id still names the missing view. For example, if etId is absent, id is R.id.etId and the
     * later lookups never run.
     */
    public static ActivityFeedbackBinding bind(View view) {
        int id = R.id.btnFeedback;
        MaterialButton btnFeedback = (MaterialButton) ViewFinder.findChildView(view, id);
        if (btnFeedback != null) {
            id = R.id.etEmail;
            TextInputEditText etEmail = (TextInputEditText) ViewFinder.findChildView(view, id);
            if (etEmail != null) {
                id = R.id.etId;
                TextInputEditText etId = (TextInputEditText) ViewFinder.findChildView(view, id);
                if (etId != null) {
                    id = R.id.etMessage;
                    TextInputEditText etMessage = (TextInputEditText) ViewFinder.findChildView(view, id);
                    if (etMessage != null) {
                        id = R.id.idLayout;
                        TextInputLayout idLayout = (TextInputLayout) ViewFinder.findChildView(view, id);
                        if (idLayout != null) {
                            id = R.id.layout;
                            LinearLayout layout = (LinearLayout) ViewFinder.findChildView(view, id);
                            if (layout != null) {
                                id = R.id.msgLayout;
                                TextInputLayout msgLayout = (TextInputLayout) ViewFinder.findChildView(view, id);
                                if (msgLayout != null) {
                                    id = R.id.tvNet;
                                    TextView tvNet = (TextView) ViewFinder.findChildView(view, id);
                                    if (tvNet != null) {
                                        id = R.id.urlLayout;
                                        TextInputLayout urlLayout = (TextInputLayout) ViewFinder.findChildView(view, id);
                                        if (urlLayout != null) {
                                            return new ActivityFeedbackBinding((ConstraintLayout) view, btnFeedback, etEmail, etId, etMessage, idLayout, layout, msgLayout, tvNet, urlLayout);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. The message is a MessageBuilder prefix
        // followed by the full resource name of the id that failed.
        throw new NullPointerException(MessageBuilder.buildMessage("", "").concat(view.getResources().getResourceName(id)));
    }

    public static ActivityFeedbackBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false, because attaching calls
     * parent.addView.
     */
    public static ActivityFeedbackBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false makes inflate return the layout's own root rather than parent, so bind
        // receives the ConstraintLayout it expects. parent is still passed so the root's layout
        // params can be generated from it.
        View root = inflater.inflate(R.layout.activity_feedback, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Root of the inflated layout, set once in the constructor.
     */
    private final ConstraintLayout rootView;

    public final ConstraintLayout getRootLayout() {
        return rootView;
    }
}
