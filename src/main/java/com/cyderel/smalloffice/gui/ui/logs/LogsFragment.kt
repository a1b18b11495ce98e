/*
 * Displays the logs screen by inflating its layout and, after the hosting activity is created,
 * obtaining a LogsViewModel scoped to this fragment.
 */
package com.cyderel.smalloffice.gui.ui.logs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.cyderel.smalloffice.R

class LogsFragment : Fragment() {

    companion object {
        fun newInstance() = LogsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.logs_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val viewModel = ViewModelProviders.of(this).get(LogsViewModel::class.java)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
