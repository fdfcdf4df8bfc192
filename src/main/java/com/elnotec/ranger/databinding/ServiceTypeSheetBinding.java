/*
 * Binds the service_type_sheet layout: a LinearLayout root with two TextView options, one for
 * external mode and one for internal mode. bind resolves both options once, so callers can attach
 * a click action to each through the public fields.
 */
package com.elnotec.ranger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elnotec.ranger.R;

public final class ServiceTypeSheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView externalModeOption;

  @NonNull
  public final TextView internalModeOption;

  private ServiceTypeSheetBinding(@NonNull LinearLayout rootView,
      @NonNull TextView externalModeOption, @NonNull TextView internalModeOption) {
    this.rootView = rootView;
    this.externalModeOption = externalModeOption;
    this.internalModeOption = internalModeOption;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ServiceTypeSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ServiceTypeSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding by hand keeps the root from being added twice.
    View root = inflater.inflate(R.layout.service_type_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ServiceTypeSheetBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The external option is checked first; if both are absent, only its id appears in the error.
    missingId: {
      id = R.id.external_mode_option;
      TextView externalModeOption = ViewBindings.findChildViewById(rootView, id);
      if (externalModeOption == null) {
        break missingId;
      }

      // id is reassigned before the lookup, so a break here reports the internal option, not the
      // external one.
      id = R.id.internal_mode_option;
      TextView internalModeOption = ViewBindings.findChildViewById(rootView, id);
      if (internalModeOption == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root, matching what getRoot returns.
      return new ServiceTypeSheetBinding((LinearLayout) rootView, externalModeOption,
          internalModeOption);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException names the resource of the first option that could not be found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
