/*
 * Inflates a fixed layout and, once the host activity is created, gets a SmobgAntitheftViewModel
 * scoped to this fragment, so the same instance survives configuration changes.
 */
package com.cyderel.smalloffice.antitheft.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.cyderel.smalloffice.R

class SMOBG_AntitheftFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments, so the fragment needs nothing beyond its layout.
         */
        fun newInstance() = SMOBG_AntitheftFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.smobg__antitheft_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val viewModel = ViewModelProviders.of(this).get(SmobgAntitheftViewModel::class.java)
        // TODO: Use the ViewModel
    }

}
