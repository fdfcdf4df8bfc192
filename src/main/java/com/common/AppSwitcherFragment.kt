/*
 * Hosts one React Native component inside a fragment. Builder stores the component name and launch
 * options in the fragment's arguments. onCreateView reads them back and starts a ReactRootView on
 * the application's ReactInstanceManager, then adds it to the inflated layout's container.
 * onDestroyView unmounts that root. Arguments must be set before the view is created, because
 * requireArguments throws otherwise.
 */
package com.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.facebook.react.ReactApplication
import com.facebook.react.ReactRootView

/**
 * Shows a React component of the app's JS bundle (by name, with launch options) in a fragment, so
 * that native screens can host overlays of the React app.
 */
class AppSwitcherFragment : Fragment() {

  /**
   * Set only while the view exists, so onDestroyView can unmount the React app it started.
   */
  private var reactRootView: ReactRootView? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val view = inflater.inflate(R.layout.app_switcher_fragment, container, false)
    val rootView = ReactRootView(requireContext())
    // The application must implement ReactApplication or this cast throws; every instance of this
    // fragment starts on that one host's instance manager.
    val host = (requireActivity().application as ReactApplication).reactNativeHost
    rootView.startReactApplication(
      host.reactInstanceManager,
      requireArguments().getString(ARG_COMPONENT_NAME),
      requireArguments().getBundle(ARG_LAUNCH_OPTIONS)
    )
    view.findViewById<ViewGroup>(R.id.appSwitcherFragment).addView(rootView)
    reactRootView = rootView
    return view
  }

  override fun onDestroyView() {
    // Unmounted before super tears the view down; the field is then cleared so the root is not
    // kept past the view.
    reactRootView?.unmountReactApplication()
    reactRootView = null
    super.onDestroyView()
  }

  class Builder {
    private var componentName: String? = null
    private var launchOptions: Bundle? = null

    fun setComponentName(componentName: String) = apply { this.componentName = componentName }

    fun setLaunchOptions(launchOptions: Bundle) = apply { this.launchOptions = launchOptions }

    /**
     * Unset Builder fields are stored as null entries, so getString or getBundle in onCreateView
     * returns null for them.
     */
    fun build(): Fragment = AppSwitcherFragment().apply {
      arguments = Bundle().apply {
        putString(ARG_COMPONENT_NAME, componentName)
        putBundle(ARG_LAUNCH_OPTIONS, launchOptions)
      }
    }
  }

  companion object {
    private const val ARG_COMPONENT_NAME = "arg_component_name"
    private const val ARG_LAUNCH_OPTIONS = "arg_launch_options"
  }
}
