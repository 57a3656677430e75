/*
 * Wraps the views of the activity_main layout so callers get typed, non-null references instead of
 * doing their own lookups. Either inflate method inflates the layout and hands the root to bind,
 * which looks up each required child by id in a fixed order. If every child is found, bind builds
 * the binding around the root; otherwise it stops at the first missing child and throws. getRoot
 * returns the root that bind received.
 */
package net.miravia.socksproxy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import net.miravia.socksproxy.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton controlButton;

    @NonNull
    public final TextView infoClients;

    @NonNull
    public final TextView infoPort;

    @NonNull
    public final TextView infoUptime;

    @NonNull
    public final TextView linkMiraVia;

    @NonNull
    public final TextInputEditText portInput;

    @NonNull
    public final View statusDot;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final Toolbar toolbar;

    /**
     * Only bind calls this, after it has checked that each view is non-null, so every public field
     * is set once and never holds null.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton controlButton, @NonNull TextView infoClients,
            @NonNull TextView infoPort, @NonNull TextView infoUptime,
            @NonNull TextView linkMiraVia, @NonNull TextInputEditText portInput,
            @NonNull View statusDot, @NonNull TextView statusText, @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.controlButton = controlButton;
        this.infoClients = infoClients;
        this.infoPort = infoPort;
        this.infoUptime = infoUptime;
        this.linkMiraVia = linkMiraVia;
        this.portInput = portInput;
        this.statusDot = statusDot;
        this.statusText = statusText;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the layout is inflated detached and the caller must add getRoot to
        // a view tree itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated unattached and added only after, so the root is attached at most
        // once. When attachToParent is true, parent must be non-null, because addView is called on
        // it.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Holds the id most recently looked up, so after a break it names the first view that was
        // not found.
        int id;
        // Each break leaves this block early and skips the return, so control falls through to the
        // exception below.
        missingId: {
            id = R.id.controlButton;
            MaterialButton controlButton = ViewBindings.findChildViewById(rootView, id);
            if (controlButton == null) {
                break missingId;
            }

            id = R.id.infoClients;
            TextView infoClients = ViewBindings.findChildViewById(rootView, id);
            if (infoClients == null) {
                break missingId;
            }

            id = R.id.infoPort;
            TextView infoPort = ViewBindings.findChildViewById(rootView, id);
            if (infoPort == null) {
                break missingId;
            }

            id = R.id.infoUptime;
            TextView infoUptime = ViewBindings.findChildViewById(rootView, id);
            if (infoUptime == null) {
                break missingId;
            }

            id = R.id.linkMiraVia;
            TextView linkMiraVia = ViewBindings.findChildViewById(rootView, id);
            if (linkMiraVia == null) {
                break missingId;
            }

            id = R.id.portInput;
            TextInputEditText portInput = ViewBindings.findChildViewById(rootView, id);
            if (portInput == null) {
                break missingId;
            }

            id = R.id.statusDot;
            View statusDot = ViewBindings.findChildViewById(rootView, id);
            if (statusDot == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The root must be a LinearLayout; any other view type makes this cast throw
            // ClassCastException.
            return new ActivityMainBinding((LinearLayout) rootView, controlButton, infoClients,
                    infoPort, infoUptime, linkMiraVia, portInput, statusDot, statusText,
                    toolbar);
        }
        // Turns the failing id into its resource name so the message names the missing view;
        // getResourceName throws Resources.NotFoundException if the id has no resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
