/*
 * Binds the activity_ranger_webview layout, whose root is a RelativeLayout, to a progress bar
 * field and a web view field. inflate creates the views and, when asked, adds them to the parent;
 * bind then resolves both children once, so callers reach them through fields instead of repeated
 * lookups.
 */
package com.elnotec.ranger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elnotec.ranger.R;

public final class ActivityRangerWebviewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final WebView rangerWebview;

  private ActivityRangerWebviewBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull WebView rangerWebview) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.rangerWebview = rangerWebview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRangerWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRangerWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument keeps the inflater from attaching the view, so the explicit addView below
    // is the only place the root joins the parent.
    View root = inflater.inflate(R.layout.activity_ranger_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRangerWebviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in field order, progress bar then web view; if both are absent, only the
    // progress bar is reported because the first break ends the block.
    missingId: {
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.ranger_webview;
      WebView rangerWebview = ViewBindings.findChildViewById(rootView, id);
      if (rangerWebview == null) {
        break missingId;
      }

      // Casting assumes the root is a RelativeLayout, matching the getRoot return type.
      return new ActivityRangerWebviewBinding((RelativeLayout) rootView, progressBar,
          rangerWebview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The thrown exception carries the resource name taken from the last id set before the break.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
