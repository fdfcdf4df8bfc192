/*
 * Shows a centered ProgressBar and routes the back button to the latest LoadingStepModel's back
 * action. render only stores the model. The back callback reads it each time it fires, so a new
 * model takes effect without registering again.
 */
package com.jalrador.sdk2.inquiry.internal.loading

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import com.jalrador.sdk2.inquiry.internal.state.LoadingStepModel

/** The spinner shown while the inquiry loads; back runs the loading screen's back action. */
class LoadingFragment : Fragment() {
  private var model: LoadingStepModel? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Owned by this fragment, so the callback is enabled only while the fragment is started and is
    // removed when it is destroyed. Before the first render a back press is consumed and does
    // nothing.
    requireActivity().onBackPressedDispatcher.addCallback(this) { model?.screen?.backAction?.invoke() }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
    FrameLayout(inflater.context).apply {
      addView(ProgressBar(inflater.context), FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

  fun render(model: LoadingStepModel) {
    this.model = model
  }

  companion object {
    fun newInstance(): LoadingFragment = LoadingFragment()
  }
}
