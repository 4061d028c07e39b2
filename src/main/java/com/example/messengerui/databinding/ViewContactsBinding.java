/*
 * Binds the view_contacts layout: a LinearLayout root holding a ScrollView, a contact list
 * LinearLayout, and invite and new-group LinearLayouts, each with an ImageView and a TextView.
 * inflate always inflates detached and passes the root to bind. bind looks up nine views by id in
 * field order and builds the binding only when every one is found. The first absent id ends the
 * search and is reported by resource name in a NullPointerException.
 */
package com.example.messengerui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.messengerui.R;

public final class ViewContactsBinding implements ViewBinding {
  /**
   * Root LinearLayout, exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contactActions;

  @NonNull
  public final LinearLayout contactList;

  @NonNull
  public final ScrollView contactsScrollView;

  @NonNull
  public final LinearLayout invite;

  @NonNull
  public final ImageView inviteIcon;

  @NonNull
  public final TextView inviteLabel;

  @NonNull
  public final LinearLayout newGroup;

  @NonNull
  public final ImageView newGroupIcon;

  @NonNull
  public final TextView newGroupLabel;

  /**
   * Private; instances come only from bind, after all nine views have been found.
   */
  private ViewContactsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout contactActions,
      @NonNull LinearLayout contactList, @NonNull ScrollView contactsScrollView,
      @NonNull LinearLayout invite, @NonNull ImageView inviteIcon, @NonNull TextView inviteLabel,
      @NonNull LinearLayout newGroup, @NonNull ImageView newGroupIcon,
      @NonNull TextView newGroupLabel) {
    this.rootView = rootView;
    this.contactActions = contactActions;
    this.contactList = contactList;
    this.contactsScrollView = contactsScrollView;
    this.invite = invite;
    this.inviteIcon = inviteIcon;
    this.inviteLabel = inviteLabel;
    this.newGroup = newGroup;
    this.newGroupIcon = newGroupIcon;
    this.newGroupLabel = newGroupLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewContactsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root, not parent, and bind can
    // cast it. Attaching is done afterwards, which needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.view_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewContactsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // The order of these lookups decides which view is reported when several are missing.
      // Reordering them changes only the error message, not the result on success.
      id = R.id.contactActions;
      LinearLayout contactActions = ViewBindings.findChildViewById(rootView, id);
      if (contactActions == null) {
        break missingId;
      }

      id = R.id.contactList;
      LinearLayout contactList = ViewBindings.findChildViewById(rootView, id);
      if (contactList == null) {
        break missingId;
      }

      id = R.id.contactsScrollView;
      ScrollView contactsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (contactsScrollView == null) {
        break missingId;
      }

      id = R.id.invite;
      LinearLayout invite = ViewBindings.findChildViewById(rootView, id);
      if (invite == null) {
        break missingId;
      }

      id = R.id.inviteIcon;
      ImageView inviteIcon = ViewBindings.findChildViewById(rootView, id);
      if (inviteIcon == null) {
        break missingId;
      }

      id = R.id.inviteLabel;
      TextView inviteLabel = ViewBindings.findChildViewById(rootView, id);
      if (inviteLabel == null) {
        break missingId;
      }

      id = R.id.newGroup;
      LinearLayout newGroup = ViewBindings.findChildViewById(rootView, id);
      if (newGroup == null) {
        break missingId;
      }

      id = R.id.newGroupIcon;
      ImageView newGroupIcon = ViewBindings.findChildViewById(rootView, id);
      if (newGroupIcon == null) {
        break missingId;
      }

      id = R.id.newGroupLabel;
      TextView newGroupLabel = ViewBindings.findChildViewById(rootView, id);
      if (newGroupLabel == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException for any other top view, and only after
      // all nine lookups pass.
      return new ViewContactsBinding((LinearLayout) rootView, contactActions, contactList,
          contactsScrollView, invite, inviteIcon, inviteLabel, newGroup, newGroupIcon,
          newGroupLabel);
    }
    // For example, a layout missing invite, inviteIcon and inviteLabel reports only invite, the
    // fourth lookup, since the search stops at the first gap.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
