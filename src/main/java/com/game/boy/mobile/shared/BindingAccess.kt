package com.game.boy.mobile.shared

import androidx.viewbinding.ViewBinding
import co.solvaza.library.views.base.CommonBaseDialogFragment
import co.solvaza.library.views.base.CommonBaseFragment

/** The view binding, null outside the view's lifetime. */
fun <T : ViewBinding> CommonBaseFragment<T>.getBinding(): T? = binding

/**
 * The same nullability holds for dialog fragments.
 */
fun <T : ViewBinding> CommonBaseDialogFragment<T>.getBinding(): T? = binding
