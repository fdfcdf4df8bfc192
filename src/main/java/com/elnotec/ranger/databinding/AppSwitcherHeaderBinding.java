/*
 * Binds the app_switcher_header layout: a LinearLayout root that holds the current app name text
 * and the menu and notification icons. The root is exposed twice, as getRoot and as the
 * appSwitcherHeader field, because the root itself carries that id. CiceroneActivityBinding
 * reaches this class through bind on an already inflated header view, so the checks here also run
 * inside that screen's binding.
 */
package com.elnotec.ranger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elnotec.ranger.R;

public final class AppSwitcherHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Always the same object as rootView; it is set from the root, not found by a child lookup.
   */
  @NonNull
  public final LinearLayout appSwitcherHeader;

  @NonNull
  public final TextView currentAppName;

  @NonNull
  public final ImageView menuIcon;

  @NonNull
  public final ImageView notificationIcon;

  private AppSwitcherHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout appSwitcherHeader, @NonNull TextView currentAppName,
      @NonNull ImageView menuIcon, @NonNull ImageView notificationIcon) {
    this.rootView = rootView;
    this.appSwitcherHeader = appSwitcherHeader;
    this.currentAppName = currentAppName;
    this.menuIcon = menuIcon;
    this.notificationIcon = notificationIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppSwitcherHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppSwitcherHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.app_switcher_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppSwitcherHeaderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // Taking the root as the header cannot fail a lookup, so it comes before any id is assigned;
      // a non-LinearLayout root throws ClassCastException instead.
      LinearLayout appSwitcherHeader = (LinearLayout) rootView;

      // From here on, each lookup sets id first, so a break reports the right view.
      id = R.id.current_app_name;
      TextView currentAppName = ViewBindings.findChildViewById(rootView, id);
      if (currentAppName == null) {
        break missingId;
      }

      id = R.id.menu_icon;
      ImageView menuIcon = ViewBindings.findChildViewById(rootView, id);
      if (menuIcon == null) {
        break missingId;
      }

      id = R.id.notification_icon;
      ImageView notificationIcon = ViewBindings.findChildViewById(rootView, id);
      if (notificationIcon == null) {
        break missingId;
      }

      // The root is passed twice, once as the ViewBinding root and once as the header field.
      return new AppSwitcherHeaderBinding((LinearLayout) rootView, appSwitcherHeader,
          currentAppName, menuIcon, notificationIcon);
    }
    // Only text, menu or notification lookups can reach this, never the root itself.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
