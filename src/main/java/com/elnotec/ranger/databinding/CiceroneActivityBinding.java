/*
 * Binds the cicerone_activity layout: a ConstraintLayout holding a nested app switcher header, a
 * progress bar, a swipe-refresh container and a web view. bind finds the header view, wraps it in
 * its own AppSwitcherHeaderBinding, and only then resolves the remaining children. Callers reach
 * the header's widgets through appSwitcherHeader rather than through views of their own, so the
 * header layout's required children are also checked whenever this screen is bound.
 */
package com.elnotec.ranger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elnotec.ranger.R;

public final class CiceroneActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds a nested binding, not a view; its getRoot is the header view found under this layout's
   * root.
   */
  @NonNull
  public final AppSwitcherHeaderBinding appSwitcherHeader;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final WebView webView;

  private CiceroneActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppSwitcherHeaderBinding appSwitcherHeader, @NonNull ProgressBar progressBar,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull WebView webView) {
    this.rootView = rootView;
    this.appSwitcherHeader = appSwitcherHeader;
    this.progressBar = progressBar;
    this.swipeRefresh = swipeRefresh;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CiceroneActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CiceroneActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching, then adding by hand, means the root joins the parent at most
    // once.
    View root = inflater.inflate(R.layout.cicerone_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CiceroneActivityBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.app_switcher_header;
      // Typed as a plain View because it is only handed on to the nested bind.
      View appSwitcherHeader = ViewBindings.findChildViewById(rootView, id);
      if (appSwitcherHeader == null) {
        break missingId;
      }
      // The nested bind can throw on its own, naming a missing header child or failing its
      // LinearLayout cast, before the progress bar, swipe refresh and web view are checked.
      AppSwitcherHeaderBinding binding_appSwitcherHeader = AppSwitcherHeaderBinding.bind(appSwitcherHeader);

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The swipe-refresh and web view lookups are separate, so both must resolve under the root,
      // whatever their nesting.
      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout.
      return new CiceroneActivityBinding((ConstraintLayout) rootView, binding_appSwitcherHeader,
          progressBar, swipeRefresh, webView);
    }
    // Names only ids checked in this method; a header child's absence is reported by the nested
    // bind instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
