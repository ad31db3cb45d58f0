/*
 * Base fragment that inflates its view from a layout resource or a ViewBinding and keeps a
 * key-to-holder map of child fragments that are saved with its state. Registering the LoadingView
 * holder, onAfterCreate and the restore of maintained fragments all happen in onViewCreated, so
 * they repeat for each new view. The setup hooks and onReadyCallback follow, and onDestroy
 * unregisters the fragment from Analytics.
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

abstract class CommonBaseFragment<T : ViewBinding>(private val clazz: Class<T>) :
    androidx.fragment.app.Fragment(), LayoutProvider, RxBusListener {
    var onReadyCallback: (() -> Unit)? = null

    private val listenerId by lazy { Analytics.nextId() }

    override val eventId: Int get() {
        return listenerId
    }

    internal val maintainFragmentList = HashMap<String, FragmentHolder>()
    fun maintainFragment(
        key: String,
        fragment: androidx.fragment.app.Fragment?,
        creator: () -> androidx.fragment.app.Fragment
    ) {
        maintainFragmentList[key] = FragmentHolder(fragment, creator)
    }

    override fun getLayoutId(): Int {
        return super.getLayoutId()
    }

    var binding: T? = null
        private set

    @CallSuper
    open fun onAfterCreate() {}

    open val fullScreen: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // A nonzero layout id takes precedence, and in that case binding stays null.
        return if (getLayoutId() != 0) {
            View.inflate(context, getLayoutId(), null)
        } else {
            binding = inflateBinding(inflater, clazz)
            binding?.root
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        Analytics.unregister(this)
    }

    override fun onDestroyView() {
        // From here until the next onCreateView, binding is null.
        binding = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        maintainFragmentList.keys.toList().filter {
            // Only added fragments are saved, since putFragment needs a fragment attached to
            // childFragmentManager; the filter also keeps the non-null assertion below from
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

    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val key = LoadingView::class.java.simpleName
        maintainFragment(key, null) { LoadingView() }
        onAfterCreate()
        // Reattach maintained fragments restored by the child fragment manager
        maintainFragmentList.keys.toList().forEach { key ->
            maintainFragmentList[key]?.let { holder ->
                val fragment = childFragmentManager.getFragment(savedInstanceState ?: Bundle(), key)
                holder.fragment = fragment
            }
        }
        try {
            runSetupHooks(savedInstanceState)
            onReadyCallback?.invoke()
        } catch (e: Exception) {
            recordError(e)
        }
    }
}
