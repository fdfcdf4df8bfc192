/*
 * View binding for the web view screen layout: a ConstraintLayout root holding an included loading
 * layout and a BaseWebView. inflate builds the tree and passes it to bind, which resolves both
 * children in order and either returns a binding with direct references or throws naming the first
 * missing ID. The loading child is exposed as its own nested binding rather than as a plain view.
 */
package com.elnotec.ranger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elnotec.ranger.R;
import com.elnotec.ranger.ui.base.BaseWebView;

public final class WebviewActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LoadingViewBinding loadingLayout;

  @NonNull
  public final BaseWebView webView;

  private WebviewActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull LoadingViewBinding loadingLayout, @NonNull BaseWebView webView) {
    this.rootView = rootView;
    this.loadingLayout = loadingLayout;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebviewActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebviewActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens below so the root returned by
    // inflate is the layout root itself.
    View root = inflater.inflate(R.layout.webview_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebviewActivityBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // The labelled block is left early by a break, which keeps id on the child that failed the
    // lookup.
    missingId: {
      id = R.id.loading_layout;
      View loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }
      // The nested binding is built before the web view lookup, so anything
      // LoadingViewBinding.bind raises surfaces first.
      LoadingViewBinding binding_loadingLayout = LoadingViewBinding.bind(loadingLayout);

      id = R.id.web_view;
      BaseWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, otherwise this cast throws.
      return new WebviewActivityBinding((ConstraintLayout) rootView, binding_loadingLayout,
          webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
