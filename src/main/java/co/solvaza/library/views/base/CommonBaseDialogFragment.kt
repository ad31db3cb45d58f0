/*
 * Base dialog that builds its view from a layout resource or from a ViewBinding of the given
 * class, and keeps child fragments in a key-to-holder map across state saving. onCreate may set a
 * translucent style, registers a LoadingView holder, runs onAfterCreate, then restores each key
 * from the saved state. onSaveInstanceState writes the added fragments back, and onViewCreated
 * runs the setup hooks, then onReadyCallback.
 */
package co.solvaza.library.views.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.viewbinding.ViewBinding
import co.solvaza.library.views.customs.LoadingView
import app.tracking.Analytics
import app.tracking.RxBusListener
import app.billing.ui.FragmentHolder
import app.reload.inflateBinding
import app.reload.recordError

/**
 * Base DialogFragment with ViewBinding logic and base functions
 */
abstract class CommonBaseDialogFragment<T : ViewBinding>(private val viewBindingClass: Class<T>) :
    androidx.fragment.app.DialogFragment(), LayoutProvider, RxBusListener {
    var onReadyCallback: (() -> Unit)? = null

    private val fullScreen: Boolean = true

    /**
     * Reads the id that getThemeRes returns, which is the lazily drawn listenerId, so it stays
     * fixed for this instance's lifetime.
     */
    override val eventId: Int get() {
        return getThemeRes()
    }

    private val listenerId by lazy { Analytics.nextId() }
    private val maintainFragmentList = HashMap<String, FragmentHolder>()

    fun maintainFragment(
        key: String,
        fragment: androidx.fragment.app.Fragment?,
        creator: () -> androidx.fragment.app.Fragment
    ) {
        // A repeated key replaces the earlier holder.
        maintainFragmentList[key] = FragmentHolder(fragment, creator)
    }

    override fun getLayoutId(): Int {
        return super.getLayoutId()
    }

    fun getThemeRes(): Int {
        return listenerId
    }

    var binding: T? = null
        private set

    @CallSuper
    open fun onAfterCreate() {}

    open fun isTranslucent(): Boolean {
        return fullScreen
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isTranslucent()) {
            // This runs in onCreate, so the style is set before the dialog is built, and it
            // applies unless a subclass overrides isTranslucent.
            setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar)
        }
        val key = LoadingView::class.java.simpleName
        maintainFragment(key, null) { LoadingView() }
        // This runs after the LoadingView entry is registered, so a subclass can replace that
        // entry under the same key. It runs before the lookup loop, so keys the subclass registers
        // here are restored too.
        onAfterCreate()
        // Reattach maintained fragments restored by the child fragment manager
        maintainFragmentList.keys.toList().forEach { key ->
            maintainFragmentList[key]?.let { holder ->
                val fragment = childFragmentManager.getFragment(savedInstanceState ?: Bundle(), key)
                // With no saved state the lookup searches an empty bundle and yields null, so
                // every holder's fragment is null after a fresh start.
                holder.fragment = fragment
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return if (getLayoutId() != 0) {
            View.inflate(context, getLayoutId(), null)
        } else {
            binding = inflateBinding(inflater, viewBindingClass)
            binding?.root
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        maintainFragmentList.keys.toList().filter {
            // putFragment needs a fragment that is attached to childFragmentManager, so only added
            // fragments are saved; this filter also keeps the non-null assertion below from
            // failing.
            maintainFragmentList[it]?.fragment?.isAdded == true
        }.forEach {
            childFragmentManager.putFragment(
                /* outState = */ outState,
                /* key = */ it,
                /* fragment = */ maintainFragmentList[it]?.fragment!!
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            runSetupHooks(savedInstanceState)
            onReadyCallback?.invoke()
        } catch (e: Exception) {
            recordError(e)
        }
    }
}
