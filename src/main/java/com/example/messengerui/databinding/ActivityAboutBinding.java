/*
 * Wraps the activity_about layout, whose root must be a ScrollView, and holds typed references to
 * one ImageButton and two TextViews. Callers either use an inflate method, which always ends in
 * bind, or pass an already inflated view straight to bind. bind resolves each child by id and
 * throws before any instance exists if one is absent, so a returned binding never holds a null
 * field.
 */
package com.example.messengerui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.messengerui.R;

public final class ActivityAboutBinding implements ViewBinding {
  /**
   * The view bind received, returned unchanged by getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton aboutBack;

  @NonNull
  public final TextView platformSupport;

  @NonNull
  public final TextView versionText;

  private ActivityAboutBinding(@NonNull ScrollView rootView, @NonNull ImageButton aboutBack,
      @NonNull TextView platformSupport, @NonNull TextView versionText) {
    this.rootView = rootView;
    this.aboutBack = aboutBack;
    this.platformSupport = platformSupport;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached, with parent only supplying layout parameters. Attaching
    // happens below so that bind gets the layout root rather than parent. When attachToParent is
    // true, parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.aboutBack;
      ImageButton aboutBack = ViewBindings.findChildViewById(rootView, id);
      if (aboutBack == null) {
        break missingId;
      }

      id = R.id.platformSupport;
      TextView platformSupport = ViewBindings.findChildViewById(rootView, id);
      if (platformSupport == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The root is cast without a check, so a layout whose top view is not a ScrollView fails
      // here with ClassCastException, and only after all three lookups have succeeded.
      return new ActivityAboutBinding((ScrollView) rootView, aboutBack, platformSupport,
          versionText);
    }
    // getResourceName gives the qualified resource name. If platformSupport and versionText are
    // both missing, only platformSupport is reported, because the lookups stop at the first gap.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
