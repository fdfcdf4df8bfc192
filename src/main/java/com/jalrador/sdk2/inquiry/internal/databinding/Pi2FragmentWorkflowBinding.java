/*
 * Inflates or wraps the workflow fragment's layout and resolves its two required child views into
 * typed fields. bind looks up the floating action button by the sandbox module's id and the
 * fragment container by this module's id, then throws with the missing id's resource name if
 * either is absent. inflate always inflates detached and adds the root to the parent itself only
 * when asked, then binds.
 */
package com.jalrador.sdk2.inquiry.internal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalrador.sdk2.inquiry.internal.R;

/**
 * Binds pi2_fragment_workflow: the container the step fragments go in, and the sandbox button.
 */
public final class Pi2FragmentWorkflowBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FloatingActionButton floatingActionButton;

  @NonNull
  public final FragmentContainerView fragmentContainerView;

  private Pi2FragmentWorkflowBinding(@NonNull FrameLayout rootView,
      @NonNull FloatingActionButton floatingActionButton,
      @NonNull FragmentContainerView fragmentContainerView) {
    this.rootView = rootView;
    this.floatingActionButton = floatingActionButton;
    this.fragmentContainerView = fragmentContainerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Pi2FragmentWorkflowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Pi2FragmentWorkflowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that only the addView below attaches it; when attachToParent is true,
    // parent must be non-null.
    View root = inflater.inflate(R.layout.pi2_fragment_workflow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Pi2FragmentWorkflowBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id still holding the id that failed. For example, a
    // missing container leaves id as R.id.fragment_container_view, and the single throw below
    // names that resource.
    missingId: {
      // This id comes from the sandbox module's R class, not this package's.
      id = com.jalrador.sdk2.inquiry.sandbox.R.id.floating_action_button;
      FloatingActionButton floatingActionButton = ViewBindings.findChildViewById(rootView, id);
      if (floatingActionButton == null) {
        break missingId;
      }

      id = R.id.fragment_container_view;
      FragmentContainerView fragmentContainerView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainerView == null) {
        break missingId;
      }

      // The cast requires the layout's root view to be a FrameLayout.
      return new Pi2FragmentWorkflowBinding((FrameLayout) rootView, floatingActionButton,
          fragmentContainerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
