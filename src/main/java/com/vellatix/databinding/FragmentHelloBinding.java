/*
 * Holds typed references to two buttons and a text view from the fragment_hello layout, whose root
 * must be a FrameLayout. Both inflate overloads end in bind. It looks up each child by resource ID
 * and either builds the binding or throws, naming the first view it could not find.
 */
package com.vellatix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellatix.R;

public final class FragmentHelloBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final Button buttonAppSwitcher;

  public final Button buttonFirst;

  public final TextView textviewFirst;

  private FragmentHelloBinding(
      FrameLayout rootView,
      Button buttonAppSwitcher,
      Button buttonFirst,
      TextView textviewFirst) {
    this.rootView = rootView;
    this.buttonAppSwitcher = buttonAppSwitcher;
    this.buttonFirst = buttonFirst;
    this.textviewFirst = textviewFirst;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHelloBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHelloBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This always inflates unattached and adds the view itself afterwards, so bind sees the same
    // root either way. Parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_hello, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHelloBinding bind(@NonNull View rootView) {
    // Each lookup updates id, so the error names the first missing view.
    int id;
    missingId: {
      id = R.id.button_app_switcher;
      Button buttonAppSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (buttonAppSwitcher == null) {
        break missingId;
      }

      id = R.id.button_first;
      Button buttonFirst = ViewBindings.findChildViewById(rootView, id);
      if (buttonFirst == null) {
        break missingId;
      }

      id = R.id.textview_first;
      TextView textviewFirst = ViewBindings.findChildViewById(rootView, id);
      if (textviewFirst == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root type throws
      // ClassCastException here.
      return new FragmentHelloBinding((FrameLayout) rootView, buttonAppSwitcher, buttonFirst,
          textviewFirst);
    }
    // Reached only by a break. getResourceName turns the numeric ID into its readable
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
