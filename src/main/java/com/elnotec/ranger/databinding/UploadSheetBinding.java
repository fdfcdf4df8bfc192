/*
 * View binding for the upload sheet layout, whose root and three named children are all
 * LinearLayouts. inflate builds the view tree and then hands it to bind, which looks up each
 * required child and either returns a binding that holds direct references to them or throws when
 * one is absent. Callers then use the public fields instead of repeated ID lookups.
 */
package com.elnotec.ranger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elnotec.ranger.R;

public final class UploadSheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout cancelBtn;

  @NonNull
  public final LinearLayout photoAlbum;

  @NonNull
  public final LinearLayout takePhoto;

  private UploadSheetBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout cancelBtn,
      @NonNull LinearLayout photoAlbum, @NonNull LinearLayout takePhoto) {
    this.rootView = rootView;
    this.cancelBtn = cancelBtn;
    this.photoAlbum = photoAlbum;
    this.takePhoto = takePhoto;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UploadSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UploadSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the layout's root gets fitting layout params; attaching is done
    // separately below so that bind always receives the inflated root itself.
    View root = inflater.inflate(R.layout.upload_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UploadSheetBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Each failed lookup breaks out of this labelled block with id still set to the child that was
    // not found, so the code after the block can name it.
    missingId: {
      id = R.id.cancel_btn;
      LinearLayout cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      id = R.id.photo_album;
      LinearLayout photoAlbum = ViewBindings.findChildViewById(rootView, id);
      if (photoAlbum == null) {
        break missingId;
      }

      id = R.id.take_photo;
      LinearLayout takePhoto = ViewBindings.findChildViewById(rootView, id);
      if (takePhoto == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type fails this cast with a
      // ClassCastException rather than the missing-view error.
      return new UploadSheetBinding((LinearLayout) rootView, cancelBtn, photoAlbum, takePhoto);
    }
    // getResourceName turns the numeric ID into its readable resource name, so the message names
    // the layout child rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
