/*
 * Typed references to the views of the pi2_sandbox_options_dialog layout, whose root is a
 * LinearLayout. Both inflate overloads inflate the layout and then call bind. bind looks up each
 * required view by ID and throws a NullPointerException naming the first one it cannot find.
 */
package com.jalrador.sdk2.inquiry.sandbox.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrador.sdk2.inquiry.sandbox.R;

/**
 * Binds pi2_sandbox_options_dialog: its toolbar and the switch that simulates NFC on government IDs.
 */
public final class Pi2SandboxOptionsDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CompoundButton govIdNfcSwitch;

  @NonNull
  public final Toolbar toolbar;

  private Pi2SandboxOptionsDialogBinding(@NonNull LinearLayout rootView,
      @NonNull CompoundButton govIdNfcSwitch, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.govIdNfcSwitch = govIdNfcSwitch;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Pi2SandboxOptionsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Pi2SandboxOptionsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but attachToRoot false still lets the parent supply layout params.
    // It also means bind gets the layout's own root, not the parent.
    View root = inflater.inflate(R.layout.pi2_sandbox_options_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Pi2SandboxOptionsDialogBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so after a break it names the view that was missing.
    int id;
    // Each failed lookup breaks out of this block to the throw below. Only when every lookup
    // succeeds is the binding returned.
    missingId: {
      id = R.id.gov_id_nfc_switch;
      CompoundButton govIdNfcSwitch = ViewBindings.findChildViewById(rootView, id);
      if (govIdNfcSwitch == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast needs the root to be a LinearLayout. Any other root type throws
      // ClassCastException.
      return new Pi2SandboxOptionsDialogBinding((LinearLayout) rootView, govIdNfcSwitch, toolbar);
    }
    // For example, if only the toolbar is missing, the message is "Missing required view with ID:
    // " followed by the toolbar's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
