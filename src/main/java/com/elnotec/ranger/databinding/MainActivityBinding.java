/*
 * Binds the main_activity layout: a ConstraintLayout root holding a submit button and a text field
 * for a URL. inflate builds the tree and hands the root to bind, which resolves both children
 * once; callers then read the entered text and react to the button through the public fields.
 */
package com.elnotec.ranger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elnotec.ranger.R;

public final class MainActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button submitButton;

  @NonNull
  public final EditText urlText;

  private MainActivityBinding(@NonNull ConstraintLayout rootView, @NonNull Button submitButton,
      @NonNull EditText urlText) {
    this.rootView = rootView;
    this.submitButton = submitButton;
    this.urlText = urlText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view here; the addView below does that when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.main_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainActivityBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A failed lookup breaks out with id still naming the missing view, for the shared error path
    // below.
    missingId: {
      // The ids here are camelCase, the same as the field names, unlike the snake_case ids in this
      // package's other layouts.
      id = R.id.submitButton;
      Button submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.urlText;
      EditText urlText = ViewBindings.findChildViewById(rootView, id);
      if (urlText == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout.
      return new MainActivityBinding((ConstraintLayout) rootView, submitButton, urlText);
    }
    // Reached only when a lookup breaks out; the message carries that view's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
