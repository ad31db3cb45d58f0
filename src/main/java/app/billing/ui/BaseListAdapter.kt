/*
 * A RecyclerView adapter over a mutable list that uses one layout for every row and leaves holder
 * creation and binding to subclasses. onBindViewHolder attaches the shared click listener and then
 * calls bindItem. The disabled flag is checked on each tap, and replaceItems changes the list in
 * place before a full refresh.
 */
package app.billing.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.reload.recordError

abstract class BaseListAdapter<T, R : ItemViewHolder>(listItem: MutableList<T>) :
    RecyclerView.Adapter<R>() {

    /**
     * Keeps the list passed in, not a copy, so replaceItems also changes the caller's list.
     */
    var items: MutableList<T> = listItem
        private set

    var clickListener: ((Int, T) -> Unit)? = null

    fun setOnItemClick(listener: (Int, T) -> Unit) {
        clickListener = listener
    }

    fun setOnItemClickListener(listener: (Int, T) -> Unit) = setOnItemClick(listener)
    open var clickable = true

    private var disabled = false

    fun isDisabled() = disabled

    fun setDisabled(disabled: Boolean) {
        this.disabled = disabled
    }

    override fun getItemCount() = items.size

    abstract fun getLayoutId(): Int

    /**
     * Every row reports the layout id as its view type, so all rows share one pool of holders.
     */
    override fun getItemViewType(position: Int) = getLayoutId()

    abstract fun createViewHolder(view: View): R

    abstract fun bindItem(holder: R, position: Int, item: T)

    open fun isClickable() = clickable

    final override fun onBindViewHolder(holder: R, position: Int) {
        if (isClickable()) {
            // The listener captures the bound position, and the disabled check runs on each tap,
            // so setDisabled takes effect without rebinding.
            clickListener?.let { listener: (Int, T) -> Unit ->
                holder.itemView.setOnClickListener {
                    // Clicks are ignored while the adapter is disabled
                    if (!disabled) listener.invoke(position, items[position])
                }
            }
        }

        // Binding errors are recorded and swallowed, so the list keeps running and that row stays
        // as far as binding got.
        try {
            bindItem(holder, position, items[position])
        } catch (e: Exception) {
            recordError(e)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): R {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(getLayoutId(), parent, false)

        return createViewHolder(itemView)
    }

    fun attachToRecyclerView(view: RecyclerView, orientation: Int = LinearLayoutManager.VERTICAL) {
        view.layoutManager = LinearLayoutManager(view.context, orientation, false)
        view.adapter = this
    }

    open fun replaceItems(newList: List<T>) {
        items.clear()
        items.addAll(newList)
        notifyDataSetChanged()
    }

}
