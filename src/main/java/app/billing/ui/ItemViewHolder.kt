/*
 * The base holder type that BaseListAdapter and AdapterBase require for their rows.
 */
package app.billing.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view)
