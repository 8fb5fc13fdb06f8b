/*
 * Binds a fixed list of download links to RecyclerView rows inflated from item_download_link. Each
 * row shows the link name, shows a password line only when the link has a password, and passes the
 * tapped link to onItemClick.
 */
package com.galleren.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galleren.app.R
import com.galleren.app.model.DownloadLink

class DownloadLinkAdapter(
    private val downloads: List<DownloadLink>,
    private val onItemClick: (DownloadLink) -> Unit
) : RecyclerView.Adapter<DownloadLinkAdapter.LinkViewHolder>() {

    /**
     * Declared inner so that bind can reach the adapter's onItemClick.
     */
    inner class LinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tvName)
        private val tvPassword: TextView = itemView.findViewById(R.id.tvPassword)

        fun bind(link: DownloadLink) {
            tvName.text = link.name
            
            // A null password and an empty password both hide the line.
            if (!link.password.isNullOrEmpty()) {
                tvPassword.visibility = View.VISIBLE
                tvPassword.text = "密码: ${link.password}"
            } else {
                // The password line is hidden explicitly because holders are reused, so a row that
                // last showed a link with a password would otherwise keep that text visible.
                tvPassword.visibility = View.GONE
            }

            // The listener is replaced on every bind, so a recycled row reports the link it
            // currently shows.
            itemView.setOnClickListener {
                onItemClick(link)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_download_link, parent, false)
        return LinkViewHolder(view)
    }

    override fun onBindViewHolder(holder: LinkViewHolder, position: Int) {
        holder.bind(downloads[position])
    }

    override fun getItemCount(): Int = downloads.size
}
