/*
 * Shows each alternative food as a tappable name and reports the tapped index to onSiblingClicked.
 * The siblings list is public and mutable, so the owner can overwrite an entry and then call
 * notifyItemChanged for that index.
 */
package co.telrimex.jalbevan_flutter.adapters

import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanAlternative
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.telrimex.jalbevan_flutter.R

class SiblingFoodRecyclerAdapter(
    val siblings: MutableList<JalbevanAlternative>,
    private val onSiblingClicked: (pos: Int) -> Unit,
) :
    RecyclerView.Adapter<SiblingFoodRecyclerAdapter.SiblingViewHolder>() {

    class SiblingViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvSiblingFoodName: TextView = v.findViewById(R.id.tvSiblingFoodName)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SiblingViewHolder {
        return SiblingViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.sibling_food_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: SiblingViewHolder, position: Int) {
        holder.tvSiblingFoodName.text = siblings[position].name
        // The listener captures the position at bind time, and that index is what the callback
        // receives.
        holder.tvSiblingFoodName.setOnClickListener {
            onSiblingClicked(position)
        }
    }

    override fun getItemCount(): Int {
        return siblings.size
    }
}
