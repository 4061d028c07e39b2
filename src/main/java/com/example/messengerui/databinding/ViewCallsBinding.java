/*
 * Binds the view_calls layout, a LinearLayout holding a GridLayout, many Buttons, a ListView, an
 * EditText and several TextViews. Both inflate methods inflate the layout detached and pass the
 * root to bind. bind resolves twenty children by id one after another and builds the binding only
 * when all are found; the first absent id becomes a NullPointerException naming it. callsRoot
 * differs from the other fields: it is not looked up but is the root view itself, so callsRoot and
 * getRoot always return the same object.
 */
package com.example.messengerui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.messengerui.R;

public final class ViewCallsBinding implements ViewBinding {
  /**
   * Same object as callsRoot. getRoot returns it typed as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GridLayout callActionsGrid;

  @NonNull
  public final Button callHistory;

  @NonNull
  public final TextView callHistoryEmpty;

  @NonNull
  public final ListView callHistoryList;

  @NonNull
  public final EditText callHistorySearch;

  @NonNull
  public final TextView callHistoryTitle;

  @NonNull
  public final TextView callList;

  @NonNull
  public final Button callNumber;

  /**
   * Not a child view. bind fills it with the root view it was given, so no missing-id check ever
   * applies to it.
   */
  @NonNull
  public final LinearLayout callsRoot;

  @NonNull
  public final TextView callsTitle;

  @NonNull
  public final Button deviceContactsCall;

  @NonNull
  public final Button endCall;

  @NonNull
  public final Button existingContactsCall;

  @NonNull
  public final Button keypadCall;

  @NonNull
  public final Button muteCall;

  @NonNull
  public final Button newCall;

  @NonNull
  public final Button newCallLink;

  @NonNull
  public final Button newContact;

  @NonNull
  public final Button pulseUsersCall;

  @NonNull
  public final Button scheduleCall;

  @NonNull
  public final Button speakerCall;

  /**
   * Private, so bind is the only way to build an instance, and every argument has already passed
   * its null check.
   */
  private ViewCallsBinding(@NonNull LinearLayout rootView, @NonNull GridLayout callActionsGrid,
      @NonNull Button callHistory, @NonNull TextView callHistoryEmpty,
      @NonNull ListView callHistoryList, @NonNull EditText callHistorySearch,
      @NonNull TextView callHistoryTitle, @NonNull TextView callList, @NonNull Button callNumber,
      @NonNull LinearLayout callsRoot, @NonNull TextView callsTitle,
      @NonNull Button deviceContactsCall, @NonNull Button endCall,
      @NonNull Button existingContactsCall, @NonNull Button keypadCall, @NonNull Button muteCall,
      @NonNull Button newCall, @NonNull Button newCallLink, @NonNull Button newContact,
      @NonNull Button pulseUsersCall, @NonNull Button scheduleCall, @NonNull Button speakerCall) {
    this.rootView = rootView;
    this.callActionsGrid = callActionsGrid;
    this.callHistory = callHistory;
    this.callHistoryEmpty = callHistoryEmpty;
    this.callHistoryList = callHistoryList;
    this.callHistorySearch = callHistorySearch;
    this.callHistoryTitle = callHistoryTitle;
    this.callList = callList;
    this.callNumber = callNumber;
    this.callsRoot = callsRoot;
    this.callsTitle = callsTitle;
    this.deviceContactsCall = deviceContactsCall;
    this.endCall = endCall;
    this.existingContactsCall = existingContactsCall;
    this.keypadCall = keypadCall;
    this.muteCall = muteCall;
    this.newCall = newCall;
    this.newCallLink = newCallLink;
    this.newContact = newContact;
    this.pulseUsersCall = pulseUsersCall;
    this.scheduleCall = scheduleCall;
    this.speakerCall = speakerCall;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCallsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCallsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so the call returns the inflated layout root, which bind
    // needs; with true it would return parent instead. A true attachToParent therefore needs a
    // non-null parent for the addView call.
    View root = inflater.inflate(R.layout.view_calls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCallsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // Each step sets id before its lookup. When a lookup comes back null, the break leaves id
      // holding exactly the view that was missing.
      id = R.id.callActionsGrid;
      GridLayout callActionsGrid = ViewBindings.findChildViewById(rootView, id);
      if (callActionsGrid == null) {
        break missingId;
      }

      id = R.id.callHistory;
      Button callHistory = ViewBindings.findChildViewById(rootView, id);
      if (callHistory == null) {
        break missingId;
      }

      id = R.id.callHistoryEmpty;
      TextView callHistoryEmpty = ViewBindings.findChildViewById(rootView, id);
      if (callHistoryEmpty == null) {
        break missingId;
      }

      id = R.id.callHistoryList;
      ListView callHistoryList = ViewBindings.findChildViewById(rootView, id);
      if (callHistoryList == null) {
        break missingId;
      }

      id = R.id.callHistorySearch;
      EditText callHistorySearch = ViewBindings.findChildViewById(rootView, id);
      if (callHistorySearch == null) {
        break missingId;
      }

      id = R.id.callHistoryTitle;
      TextView callHistoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (callHistoryTitle == null) {
        break missingId;
      }

      id = R.id.callList;
      TextView callList = ViewBindings.findChildViewById(rootView, id);
      if (callList == null) {
        break missingId;
      }

      id = R.id.callNumber;
      Button callNumber = ViewBindings.findChildViewById(rootView, id);
      if (callNumber == null) {
        break missingId;
      }

      // The root is cast here, between lookups, instead of being looked up. If the top view is not
      // a LinearLayout, bind throws ClassCastException only after the first eight lookups have
      // found their views. A view missing earlier in the list is reported first.
      LinearLayout callsRoot = (LinearLayout) rootView;

      id = R.id.callsTitle;
      TextView callsTitle = ViewBindings.findChildViewById(rootView, id);
      if (callsTitle == null) {
        break missingId;
      }

      id = R.id.deviceContactsCall;
      Button deviceContactsCall = ViewBindings.findChildViewById(rootView, id);
      if (deviceContactsCall == null) {
        break missingId;
      }

      id = R.id.endCall;
      Button endCall = ViewBindings.findChildViewById(rootView, id);
      if (endCall == null) {
        break missingId;
      }

      id = R.id.existingContactsCall;
      Button existingContactsCall = ViewBindings.findChildViewById(rootView, id);
      if (existingContactsCall == null) {
        break missingId;
      }

      id = R.id.keypadCall;
      Button keypadCall = ViewBindings.findChildViewById(rootView, id);
      if (keypadCall == null) {
        break missingId;
      }

      id = R.id.muteCall;
      Button muteCall = ViewBindings.findChildViewById(rootView, id);
      if (muteCall == null) {
        break missingId;
      }

      id = R.id.newCall;
      Button newCall = ViewBindings.findChildViewById(rootView, id);
      if (newCall == null) {
        break missingId;
      }

      id = R.id.newCallLink;
      Button newCallLink = ViewBindings.findChildViewById(rootView, id);
      if (newCallLink == null) {
        break missingId;
      }

      id = R.id.newContact;
      Button newContact = ViewBindings.findChildViewById(rootView, id);
      if (newContact == null) {
        break missingId;
      }

      id = R.id.pulseUsersCall;
      Button pulseUsersCall = ViewBindings.findChildViewById(rootView, id);
      if (pulseUsersCall == null) {
        break missingId;
      }

      id = R.id.scheduleCall;
      Button scheduleCall = ViewBindings.findChildViewById(rootView, id);
      if (scheduleCall == null) {
        break missingId;
      }

      // This is the last lookup. Reaching the return below means all twenty searched views were
      // found.
      id = R.id.speakerCall;
      Button speakerCall = ViewBindings.findChildViewById(rootView, id);
      if (speakerCall == null) {
        break missingId;
      }

      // rootView is cast again for the first constructor argument. It is the same object as
      // callsRoot, so the binding's root and the callsRoot field refer to one view.
      return new ViewCallsBinding((LinearLayout) rootView, callActionsGrid, callHistory,
          callHistoryEmpty, callHistoryList, callHistorySearch, callHistoryTitle, callList,
          callNumber, callsRoot, callsTitle, deviceContactsCall, endCall, existingContactsCall,
          keypadCall, muteCall, newCall, newCallLink, newContact, pulseUsersCall, scheduleCall,
          speakerCall);
    }
    // Example: with callHistoryEmpty and speakerCall both absent, the third lookup breaks out and
    // id is R.id.callHistoryEmpty. Only that name appears in the message; speakerCall is never
    // checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
