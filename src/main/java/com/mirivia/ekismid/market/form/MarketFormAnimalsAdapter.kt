/*
 * Displays a list of animals in which each row is a single TextView showing the animal's name, and
 * tapping a row passes that animal to the onAnimalClick callback. Assigning the animals list
 * refreshes every row. The item decoration uses full separators for the first and last rows and an
 * indented separator elsewhere.
 */
package com.mirivia.ekismid.market.form

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.R
import com.mirivia.ekismid.model.UserAnimalsAccess

class MarketFormAnimalsAdapter(private val context: Context, val onAnimalClick: (UserAnimalsAccess) -> Unit) : widget.recycler.divider.SectionedRecyclerAdapter<MarketFormAnimalsAdapter.AnimalViewHolder>() {

    /**
     * Null is allowed here. It makes getItemCount return 0, so no rows are shown.
     */
    var animals: List<UserAnimalsAccess>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    inner class AnimalViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The root view of viewholder_market_form_animal must be a TextView, or this cast throws.
         */
        private val nameView : TextView = itemView as TextView

        fun bind(animal: UserAnimalsAccess) {
            nameView.text = animal.name
            nameView.setOnClickListener {
                onAnimalClick(animal)
            }
        }
    }

    override fun onBindViewHolder(viewHolder: AnimalViewHolder, section: Int) {
        // The position indexes the list directly. Rows only exist when getItemCount is above 0,
        // which requires a non-null list.
        viewHolder.bind(animals!![section])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnimalViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_market_form_animal, parent, false)
        return AnimalViewHolder(view)
    }

    override fun getDivider(position: Int): Drawable? = ContextCompat.getDrawable(context, R.drawable.market_separator_margin_start_20dp)
    override fun getLastDivider(position: Int): Drawable? = ContextCompat.getDrawable(context, R.drawable.market_separator)
    override fun getItemCount(): Int = animals?.size ?: 0

    override fun getFirstDivider(position: Int): Drawable? = ContextCompat.getDrawable(context, R.drawable.market_separator)
}
