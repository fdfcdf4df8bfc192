/*
 * Binds the activity_camera2_inspection layout to typed fields. Either inflate overload builds the
 * view tree and passes its root to bind, which finds the cancel button, capture button and texture
 * view under that root and throws if any is absent. Callers then use getRoot as the screen's
 * content and reach the three children through the public fields, with no further lookups.
 */
package com.elnotec.ranger.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elnotec.ranger.R;

public final class ActivityCamera2InspectionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton cancelButton;

  @NonNull
  public final ImageButton captureButton;

  @NonNull
  public final TextureView textureView;

  private ActivityCamera2InspectionBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton cancelButton, @NonNull ImageButton captureButton,
      @NonNull TextureView textureView) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.captureButton = captureButton;
    this.textureView = textureView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCamera2InspectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCamera2InspectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still lets the parent supply layout parameters, so the
    // root is added at most once, by the addView below; with a null parent and attachToParent
    // true, that addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_camera2_inspection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCamera2InspectionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this labeled block while id still holds the missing view's
    // resource id, so one shared error path can name exactly which view was absent.
    missingId: {
      id = R.id.cancel_button;
      ImageButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.capture_button;
      ImageButton captureButton = ViewBindings.findChildViewById(rootView, id);
      if (captureButton == null) {
        break missingId;
      }

      id = R.id.texture_view;
      TextureView textureView = ViewBindings.findChildViewById(rootView, id);
      if (textureView == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout; any other root type throws
      // ClassCastException here rather than failing later.
      return new ActivityCamera2InspectionBinding((FrameLayout) rootView, cancelButton,
          captureButton, textureView);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/name text for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
