/*
 * Binds the view_chats layout: a LinearLayout root with title, logo and image-button views, a
 * search EditText, a swipe-refresh container, a chat list LinearLayout and a floating new-chat
 * button. The two inflate methods inflate the layout detached and forward the root to bind. bind
 * finds eight views by id in field order and either returns the binding with all of them set or
 * throws a NullPointerException naming the first absent id. Two field types come from outside the
 * platform widgets, the androidx SwipeRefreshLayout and the Material FloatingActionButton, so the
 * layout's views with those ids must be of those classes.
 */
package com.example.messengerui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.messengerui.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ViewChatsBinding implements ViewBinding {
  /**
   * Root LinearLayout of the layout, returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout chatList;

  @NonNull
  public final ImageView chatsLogo;

  @NonNull
  public final SwipeRefreshLayout chatsSwipeRefresh;

  @NonNull
  public final TextView chatsTitle;

  @NonNull
  public final ImageButton menuButton;

  @NonNull
  public final FloatingActionButton newChat;

  @NonNull
  public final EditText searchBox;

  @NonNull
  public final ImageButton searchButton;

  private ViewChatsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout chatList,
      @NonNull ImageView chatsLogo, @NonNull SwipeRefreshLayout chatsSwipeRefresh,
      @NonNull TextView chatsTitle, @NonNull ImageButton menuButton,
      @NonNull FloatingActionButton newChat, @NonNull EditText searchBox,
      @NonNull ImageButton searchButton) {
    this.rootView = rootView;
    this.chatList = chatList;
    this.chatsLogo = chatsLogo;
    this.chatsSwipeRefresh = chatsSwipeRefresh;
    this.chatsTitle = chatsTitle;
    this.menuButton = menuButton;
    this.newChat = newChat;
    this.searchBox = searchBox;
    this.searchButton = searchButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewChatsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewChatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the call returns the layout root rather than parent. A true
    // attachToParent needs parent to be non-null for addView.
    View root = inflater.inflate(R.layout.view_chats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewChatsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      id = R.id.chatList;
      LinearLayout chatList = ViewBindings.findChildViewById(rootView, id);
      if (chatList == null) {
        break missingId;
      }

      id = R.id.chatsLogo;
      ImageView chatsLogo = ViewBindings.findChildViewById(rootView, id);
      if (chatsLogo == null) {
        break missingId;
      }

      id = R.id.chatsSwipeRefresh;
      // The generic lookup is cast to SwipeRefreshLayout on assignment. A view with this id but
      // another type throws ClassCastException rather than breaking out as missing.
      SwipeRefreshLayout chatsSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (chatsSwipeRefresh == null) {
        break missingId;
      }

      id = R.id.chatsTitle;
      TextView chatsTitle = ViewBindings.findChildViewById(rootView, id);
      if (chatsTitle == null) {
        break missingId;
      }

      id = R.id.menuButton;
      ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.newChat;
      FloatingActionButton newChat = ViewBindings.findChildViewById(rootView, id);
      if (newChat == null) {
        break missingId;
      }

      id = R.id.searchBox;
      EditText searchBox = ViewBindings.findChildViewById(rootView, id);
      if (searchBox == null) {
        break missingId;
      }

      id = R.id.searchButton;
      ImageButton searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout. Any other type throws ClassCastException here, after all
      // eight lookups succeed.
      return new ViewChatsBinding((LinearLayout) rootView, chatList, chatsLogo, chatsSwipeRefresh,
          chatsTitle, menuButton, newChat, searchBox, searchButton);
    }
    // If only newChat and searchBox are missing, the message names newChat, the sixth lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
