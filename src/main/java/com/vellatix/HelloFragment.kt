/*
 * Fragment shown as the native demo screen: it inflates a view binding, sets a label and wires a
 * button that opens the shared app switcher.
 */
package com.vellatix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.common.TAppSwitcher
import com.vellatix.databinding.FragmentHelloBinding

class HelloFragment : Fragment() {

    private var _binding: FragmentHelloBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        _binding = FragmentHelloBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.buttonAppSwitcher.setOnClickListener {
            // Requires TAppSwitcher.shared to be set when the button is tapped.
            TAppSwitcher.shared!!.showAppSwitcher(null)
        }

        binding.textviewFirst.text = "Running Tesla One Native Demo Module"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding so the fragment does not keep the destroyed view; binding must not
        // be read after this.
        _binding = null
    }
}
