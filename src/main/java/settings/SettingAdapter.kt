package settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing2.SkuDetailItem

/**
 * Rows of a settings list, one per product, each showing the product title in the row layout's
 * android.R.id.title view.
 */
class SettingAdapter(private val items: List<SkuDetailItem>, private val itemLayoutRes: Int) :
    RecyclerView.Adapter<SettingAdapter.ViewHolder>() {

    private var onItemClick: ((Int, SkuDetailItem) -> Unit)? = null

    fun setOnItemClickListener(listener: (Int, SkuDetailItem) -> Unit) {
        onItemClick = listener
    }

    fun attachToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = this
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(itemLayoutRes, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(android.R.id.title)?.text = item.skuDetails.title
        holder.itemView.setOnClickListener { onItemClick?.invoke(holder.bindingAdapterPosition, item) }
    }

    override fun getItemCount() = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
