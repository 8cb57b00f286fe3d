package com.android.apps.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Variables are made with the fragment; the view components are set up by initialize() once the
 * view exists (from onActivityCreated, as subclasses may override onViewCreated without super).
 */
abstract class BaseFragment : Fragment() {

    abstract fun getLayoutId(): Int

    open fun initialVariable() {}

    open fun initialViewComponent() {}

    open fun initialize() {
        initialViewComponent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialVariable()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    @Suppress("DEPRECATION")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initialize()
    }
}
