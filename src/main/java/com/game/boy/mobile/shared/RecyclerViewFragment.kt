/*
 * Inflates a shared RecyclerView layout and keeps its list and empty-state views for subclasses to
 * fill after onCreateView.
 */
package com.game.boy.mobile.shared

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import gba.game.emulator.metaverse.R

open class RecyclerViewFragment : Fragment() {
    /**
     * Both fields stay null until onCreateView runs, so subclasses must use them only after the
     * view exists.
     */
    var recyclerView: RecyclerView?=null
    var emptyView: View?=null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_recyclerview, container, false)
        recyclerView = view.findViewById(R.id.recycler_view)
        emptyView = view.findViewById(R.id.empty_view)
        return view
    }
}
