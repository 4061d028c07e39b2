/*
 * Binds the activity_main layout: a LinearLayout root holding a FrameLayout content area, a
 * connection-status TextView, a bottomNav layout and five nav LinearLayouts. Both inflate methods
 * inflate the layout detached and hand the root to bind. bind looks up all eight children by id in
 * field order and either returns a fully populated binding or throws, naming the first id it could
 * not find. The binding only keeps references and sets no listeners or text itself.
 */
package com.example.messengerui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.messengerui.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the layout, kept private and exposed only through getRoot with its LinearLayout type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomNav;

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final LinearLayout navCalls;

  @NonNull
  public final LinearLayout navChats;

  @NonNull
  public final LinearLayout navContacts;

  @NonNull
  public final LinearLayout navSettings;

  @NonNull
  public final LinearLayout navStatus;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomNav,
      @NonNull TextView connectionStatus, @NonNull FrameLayout content,
      @NonNull LinearLayout navCalls, @NonNull LinearLayout navChats,
      @NonNull LinearLayout navContacts, @NonNull LinearLayout navSettings,
      @NonNull LinearLayout navStatus) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.connectionStatus = connectionStatus;
    this.content = content;
    this.navCalls = navCalls;
    this.navChats = navChats;
    this.navContacts = navContacts;
    this.navSettings = navSettings;
    this.navStatus = navStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, no container layout parameters are applied to the root and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout parameters. Attaching is done by hand so the inflater
    // returns the inflated root itself rather than parent, which is what bind needs. A true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.bottomNav;
      // A null result means the id is absent below the root. The order of these steps decides
      // which id the exception reports when several are missing.
      LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.connectionStatus;
      TextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.navCalls;
      LinearLayout navCalls = ViewBindings.findChildViewById(rootView, id);
      if (navCalls == null) {
        break missingId;
      }

      id = R.id.navChats;
      LinearLayout navChats = ViewBindings.findChildViewById(rootView, id);
      if (navChats == null) {
        break missingId;
      }

      id = R.id.navContacts;
      LinearLayout navContacts = ViewBindings.findChildViewById(rootView, id);
      if (navContacts == null) {
        break missingId;
      }

      id = R.id.navSettings;
      LinearLayout navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.navStatus;
      LinearLayout navStatus = ViewBindings.findChildViewById(rootView, id);
      if (navStatus == null) {
        break missingId;
      }

      // Casting the root assumes the layout's top view is a LinearLayout. Any other type throws
      // ClassCastException here, after every child lookup has passed.
      return new ActivityMainBinding((LinearLayout) rootView, bottomNav, connectionStatus, content,
          navCalls, navChats, navContacts, navSettings, navStatus);
    }
    // For example, a layout lacking both navCalls and navStatus reports navCalls, the earlier
    // lookup. The message carries the qualified resource name rather than the numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
