/*
 * Binds the list of scanned foods to rows that show a name, a serving subtitle, rounded macros, a
 * select toggle and a horizontal row of alternatives. The adapter reads the list from the LiveData
 * value at bind time and edits those same items in place. Taps on the toggle flip isSelected and
 * notify the owner through onFoodSelectedCallback. Taps on an alternative look up its attributes
 * through JalbevanSDK, swap it with the current food and rebind both rows.
 */
package co.telrimex.jalbevan_flutter.adapters

import ai.jalbevan.passiosdk.passiofood.JalbevanSDK
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanAlternative
import ai.jalbevan.passiosdk.passiofood.data.model.JalbevanFoodItemData
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.telrimex.jalbevan_flutter.JalbevanFlutterPlugin.Companion.appContext
import co.telrimex.jalbevan_flutter.R
import co.telrimex.jalbevan_flutter.models.ScannedFoodItem
import kotlin.math.roundToInt

class ScannedFoodRecyclerAdapter(
    private val scannedFood: MutableLiveData<MutableList<ScannedFoodItem>>,
    private val ctx: Context?,
    private var onFoodSelectedCallback: () -> Unit
) :
    RecyclerView.Adapter<ScannedFoodRecyclerAdapter.FoodHolder>() {
    companion object {
        /**
         * Fallback top margins, in raw pixels, used only when ctx is null.
         */
        const val MARGIN_TOP_FIRST_DEFAULT = 22
        const val MARGIN_TOP_DEFAULT = 11
    }

    /**
     * Looks up each child view once per inflated row. Every lookup uses !!, so a layout missing
     * one of these ids throws when the holder is created.
     */
    class FoodHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val view: View

        init {
            this.view = view
        }

        val llScannedFoodItemWrapper: LinearLayout = view.findViewById(R.id.llScannedFoodItemWrapper)!!
        val tvScannedFoodTitle: TextView = view.findViewById(R.id.tvScannedFoodTitle)!!
        val ivAddFood: ImageView = view.findViewById(R.id.ivAddFood)!!
        val tvScannedFoodSubtitle: TextView = view.findViewById(R.id.tvScannedFoodSubtitle)!!
        val tvCarbsValue: TextView = view.findViewById(R.id.tvCarbsValue)!!
        val tvProteinValue: TextView = view.findViewById(R.id.tvProteinValue)!!
        val tvFatValue: TextView = view.findViewById(R.id.tvFatValue)!!
        val rvSiblingFoodRecyclerView: RecyclerView = view.findViewById(R.id.rvSiblingFoodRecyclerView)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FoodHolder {
        return FoodHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.scanned_food_item, parent, false)
        )
    }

    /**
     * Keeps the other three margins and changes only the top one. It assumes the view's layout
     * params are MarginLayoutParams, and the cast throws otherwise.
     */
    fun setMarginTop(view: View, top: Int) {
        val params = view.layoutParams as MarginLayoutParams
        params.setMargins(params.leftMargin, top, params.rightMargin, params.bottomMargin)
        view.layoutParams = params
    }

    override fun onBindViewHolder(holder: FoodHolder, position: Int) {
        val currentScannedFood = scannedFood.value?.get(position)
        val currentFood = currentScannedFood?.jalbevanAttributes?.jalbevanFoodItemData
        // getDimension returns pixels as a float, and toInt truncates it, so 22.7 becomes 22. Row
        // 0 gets the larger first-item margin, and every other row gets the regular one.
        val topMargin =if (position == 0) ctx?.resources?.getDimension(R.dimen.scanned_food_first_item_top_margin)?.toInt() ?: MARGIN_TOP_FIRST_DEFAULT
                       else ctx?.resources?.getDimension(R.dimen.scanned_food_item_top_margin)?.toInt() ?: MARGIN_TOP_DEFAULT

        setMarginTop(holder.llScannedFoodItemWrapper, topMargin)

        holder.tvScannedFoodTitle.text = currentScannedFood?.jalbevanAttributes?.name ?: ""

        holder.tvScannedFoodSubtitle.text = buildSubtitle(currentFood)
        // Each macro total is rounded to the nearest whole number and followed by the short grams
        // string, so a totalCarbs of 12.6 shows as 13. A null food or a null total shows an empty
        // string.
        holder.tvCarbsValue.text = currentFood?.totalCarbs()?.let { "${it.roundToInt()}" + " ${appContext.getString(R.string.grams_short)}" } ?: ""
        holder.tvProteinValue.text = currentFood?.totalProtein()?.let { "${it.roundToInt()}" + " ${appContext.getString(R.string.grams_short)}" } ?: ""
        holder.tvFatValue.text = currentFood?.totalFat()?.let { "${it.roundToInt()}" + " ${appContext.getString(R.string.grams_short)}" } ?: ""

        updatePlusIcon(currentScannedFood, holder)

        // The click flips isSelected on the item inside the LiveData list without posting a new
        // value. It then redraws the icon right away and lets the owner react.
        holder.ivAddFood.setOnClickListener {
            currentScannedFood?.let {
                currentScannedFood.isSelected = !currentScannedFood.isSelected
                updatePlusIcon(currentScannedFood, holder)
                onFoodSelectedCallback()
            }
        }

        // A new layout manager and a new sibling adapter are set on every bind, so a recycled
        // holder never keeps another row's alternatives.
        holder.rvSiblingFoodRecyclerView.layoutManager =
            LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
        // The adapter receives this same list object. Writing to adapter.siblings therefore also
        // changes currentScannedFood.alternatives.
        val siblings = currentScannedFood?.alternatives ?: mutableListOf()
        // Tapping a sibling swaps it with the current food item
        val rvSiblingFoodAdapter = SiblingFoodRecyclerAdapter(
            siblings
        ) {
            // Swap: the tapped alternative becomes the main food, and the previous main food takes
            // its slot in the sibling row. jalbevanAttributes must be non-null here.
            currentScannedFood?.alternatives?.get(it)?.let { new ->
                val newGuid = new.jalbevanID
                // Built from the current attributes before they are replaced, so that the old main
                // food can take the tapped slot.
                val oldGuid = JalbevanAlternative(
                    currentScannedFood.jalbevanAttributes.jalbevanID,
                    currentScannedFood.jalbevanAttributes.name
                )
                val adapter = holder.rvSiblingFoodRecyclerView.adapter as SiblingFoodRecyclerAdapter
                val newScannedFood = JalbevanSDK.instance.lookupJalbevanAttributesFor(newGuid)
                // When the lookup returns null, nothing is changed and no row is redrawn.
                if (newScannedFood != null) {
                    adapter.siblings[it] = oldGuid
                    currentScannedFood.jalbevanAttributes = newScannedFood
                    adapter.notifyItemChanged(it)
                    // Rebinding this row refreshes the title, subtitle and macros from the new
                    // attributes and rebuilds the sibling row from the updated list.
                    notifyItemChanged(position)
                }
            }
        }
        holder.rvSiblingFoodRecyclerView.adapter = rvSiblingFoodAdapter
    }

    private fun updatePlusIcon(
        currentScannedFood: ScannedFoodItem?,
        holder: FoodHolder
    ) {
        if (currentScannedFood?.isSelected == true) {
            holder.ivAddFood.setImageResource(R.drawable.ic_selected_circle)
        } else {
            holder.ivAddFood.setImageResource(R.drawable.ic_plus_in_circle)
        }
    }

    override fun getItemCount(): Int {
        // A null LiveData value counts as an empty list.
        return scannedFood.value?.size ?: 0
    }

    /**
     * Formats the subtitle as quantity, unit, approximate grams and calories. For example, a
     * selectedQuantity of 1.4 cup weighing 240.6 g becomes "1 cup (", the approximately string, "
     * 241", the grams string, ") - ", the calories as returned, and the kcal string.
     */
    private fun buildSubtitle(food: JalbevanFoodItemData?): String {
        return if (food == null)
            ""
        else
            "${food.selectedQuantity.roundToInt()} ${food.selectedUnit} " +
                    "(${appContext.getString(R.string.approximately_short)} " +
                    "${food.computedWeight().gramsValue().roundToInt()} ${appContext.getString(R.string.grams_short)}) " +
                    "- ${food.totalCalories()} ${appContext.getString(R.string.kcal)}"
    }
}
