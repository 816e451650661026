/*
 * Shows a list of UserInfo entries as rows with each member's full name, and passes a tapped row's
 * user to the UserSelectionListener given at construction. setItems swaps the whole list and
 * redraws every row; a null list gives no rows, because getItemCount then returns 0 and
 * onBindViewHolder binds nothing.
 */
package com.mirivia.ekismid.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.usersearch.UserInfo
import com.mirivia.ekismid.usersearch.UserSelectionListener
import widget.recycler.divider.SectionedRecyclerAdapter
import kotlin.LazyThreadSafetyMode.NONE

class EkismMemberAdapter(
    private val activity: BaseActivity,
    private val clickListener: UserSelectionListener
) : SectionedRecyclerAdapter<EkismMemberAdapter.MemberViewHolder>() {

    private var items: List<UserInfo>? = null
    /**
     * Built on first access with no locking, since NONE skips synchronisation, so it should only
     * be read from one thread; every later call gets the same drawable.
     */
    val divider by lazy(NONE) {
        ContextCompat.getDrawable(activity, R.drawable.divider_content_grey_transparent)
    }


    /**
     * The position is ignored: every row gets the same divider.
     */
    override fun getDivider(position: Int): Drawable? {
        return divider
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        items?.let {
            holder.bind(it[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_ekism_member, parent, false)
        return MemberViewHolder(v)
    }

    /**
     * The list is kept by reference, not copied.
     */
    fun setItems(list: List<UserInfo>?) {
        this.items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    inner class MemberViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(ekismUserInfo: UserInfo) {
            // First and last name are joined by one space, so "A" and "B" give "A B".
            val fullName = ekismUserInfo.firstName + " " + ekismUserInfo.lastName
            itemView.findViewById<TextView>(R.id.textViewTitle).text = fullName
            // The listener is set again on every bind, so a recycled row reports the user it shows
            // now.
            itemView.setOnClickListener {
                clickListener.onUserSelected(user = ekismUserInfo)
            }
        }
    }
}
