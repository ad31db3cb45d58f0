package co.solvaza.library.views.base

import android.os.Bundle

/**
 * Layout and setup hooks shared by the base screens. A non-zero layout id is inflated instead of
 * the view binding. Once the view is in place the base calls each setup hook in the order below;
 * a screen overrides the one it uses.
 */
interface LayoutProvider {
    /**
     * Zero means no layout resource, so the view binding is used.
     */
    fun getLayoutId(): Int = 0

    fun setupView(savedInstanceState: Bundle?) {}

    fun initView(savedInstanceState: Bundle?) {}

    fun onInit(savedInstanceState: Bundle?) {}

    fun setupScreen(savedInstanceState: Bundle?) {}

    fun onCreated(savedInstanceState: Bundle?) {}

    fun onViewReady(savedInstanceState: Bundle?) {}

    fun onLateSetup(savedInstanceState: Bundle?) {}
}

/** Runs every setup hook of [LayoutProvider] in order. */
internal fun LayoutProvider.runSetupHooks(savedInstanceState: Bundle?) {
    // Hooks run strictly in this order, so a later hook can rely on what an earlier one set up.
    // Reordering these lines changes that contract for every screen.
    setupView(savedInstanceState)
    initView(savedInstanceState)
    onInit(savedInstanceState)
    setupScreen(savedInstanceState)
    onCreated(savedInstanceState)
    onViewReady(savedInstanceState)
    onLateSetup(savedInstanceState)
}
