/*
 * Binds the loading_view layout: a RelativeLayout root holding one required image. The root is
 * exposed both through getRoot and as the loadingView field, and only the image needs a lookup, so
 * bind checks that single child directly.
 */
package com.elnotec.ranger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elnotec.ranger.R;

public final class LoadingViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView loadingImage;

  /**
   * The same object as rootView; bind assigns it from the root, never from a lookup.
   */
  @NonNull
  public final RelativeLayout loadingView;

  private LoadingViewBinding(@NonNull RelativeLayout rootView, @NonNull ImageView loadingImage,
      @NonNull RelativeLayout loadingView) {
    this.rootView = rootView;
    this.loadingImage = loadingImage;
    this.loadingView = loadingView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.loading_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingViewBinding bind(@NonNull View rootView) {
    // With just one required child, a failed lookup throws on the spot; no labeled block is needed
    // to carry the missing id.
    int id = R.id.loading_image;
    ImageView loadingImage = ViewBindings.findChildViewById(rootView, id);
    if (loadingImage == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root stands in for loadingView, so this cast and the one below must agree that the root
    // is a RelativeLayout.
    RelativeLayout loadingView = (RelativeLayout) rootView;

    // The root is passed twice, once as the binding root and once as the loadingView field.
    return new LoadingViewBinding((RelativeLayout) rootView, loadingImage, loadingView);
  }
}
