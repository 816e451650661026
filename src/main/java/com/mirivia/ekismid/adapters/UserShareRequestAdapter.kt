/*
 * Lists share requests, each showing an animal name, an owner name and accept and reject buttons.
 * A button press forwards the row view, the chosen RequestAction and the bound ShareRequest to the
 * RequestClickListener given at construction. The listener decides what happens next and can call
 * removeRequest to drop the row with an item animation. The request list is held by reference, and
 * removeRequest mutates it in place.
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
import com.mirivia.ekismid.activities.UserActivity
import com.mirivia.ekismid.model.ShareRequest

class UserShareRequestAdapter(private val activity: UserActivity, private val requestClickListener: RequestClickListener,
                              private var userShareRequests: ArrayList<ShareRequest>) : widget.recycler.divider.SectionedRecyclerAdapter<UserShareRequestAdapter.ShareRequestViewHolder>(){

    /**
     * The drawable is loaded on first access and then reused for every section.
     * LazyThreadSafetyMode.NONE does no locking, so it must only be read from one thread.
     */
    val divider: Drawable? by lazy(LazyThreadSafetyMode.NONE) {
        ContextCompat.getDrawable(activity, R.drawable.divider_content_grey_transparent)
    }

    override fun getItemCount(): Int {
        return userShareRequests.size
    }

    override fun getDivider(section: Int): Drawable? {
        return divider
    }

    fun getActivity(): UserActivity {
        return activity
    }

    fun getRequestClickListener(): RequestClickListener {
        return requestClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareRequestViewHolder {
        val pieceHandlingViewHolder = ShareRequestViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.viewholder_user_share_request, parent, false))

        return pieceHandlingViewHolder
    }

    override fun onBindViewHolder(holder: ShareRequestViewHolder, position: Int) {
        val userShareRequest = userShareRequests[position]

        holder.bind(userShareRequest)
    }

    /**
     * The new ArrayList replaces the old one by reference, so later removeRequest calls shrink the
     * caller's list.
     */
    fun setUserShareRequests(userShareRequests: ArrayList<ShareRequest>) {
        this.userShareRequests = userShareRequests

        notifyDataSetChanged()
    }

    /**
     * The position must lie in 0 until size, or removeAt throws. With 3 requests, removing
     * position 1 leaves 2, and notifyItemRemoved shifts the later row up instead of redrawing
     * everything.
     */
    fun removeRequest(position: Int) {
        userShareRequests.removeAt(position)

        notifyItemRemoved(position)
    }

    inner class ShareRequestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are found again on every bind. A null name or owner name becomes an empty
         * string, so a recycled row never shows stale text.
         */
        fun bind(userShareRequest: ShareRequest) {
            itemView.findViewById<TextView>(R.id.textViewAnimalName).text  = userShareRequest.name ?: ""
            itemView.findViewById<TextView>(R.id.textViewOwnerName).text = userShareRequest.owner.safeUserName ?: ""

            // Both listeners capture the request being bound and are replaced on each bind, so a
            // recycled row always reports its current request.
            itemView.findViewById<TextView>(R.id.textViewAccept).setOnClickListener {
                requestClickListener.onRequestClick(itemView, RequestClickListener.RequestAction.ACCEPTED, userShareRequest)
            }
            itemView.findViewById<TextView>(R.id.textViewReject).setOnClickListener {
                requestClickListener.onRequestClick(itemView, RequestClickListener.RequestAction.REJECTED, userShareRequest)
            }
        }
    }

    /**
     * Each RequestAction carries a lowercase string value alongside its enum constant.
     */
    interface RequestClickListener {
        enum class RequestAction(val value: String) {
            ACCEPTED("accepted"),
            REJECTED("rejected")
        }

        fun onRequestClick(view: View, action: RequestAction, shareRequest: ShareRequest)
    }
}
