/*
 * Turns a flat list of versions into grouped, newest-first rows for a RecyclerView and lets
 * callers jump between groups. updateData tags each version with a group name, sorts by group and
 * then by version, marks the first row of each group and the newest release and beta, and submits
 * the result for diffing. It also rebuilds the group-to-position map that getPositionForGroup
 * reads, so that map is only valid after the latest updateData call. installedVersion sits outside
 * the row models and is read when rows are bound.
 */
package com.galleren.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.galleren.app.R
import com.galleren.app.model.VersionInfo
import kotlin.math.max

class VersionAdapter(
    private val onItemClick: (VersionInfo) -> Unit
) : ListAdapter<VersionUiModel, VersionAdapter.VersionViewHolder>(VersionDiffCallback()) {

    /**
     * Maps each group name to the index of its first row in the last submitted list.
     */
    private val groups = mutableMapOf<String, Int>()
    /**
     * Group names in display order; the same list object is handed to onGroupListChanged each
     * time.
     */
    private val groupList = mutableListOf<String>()

    var installedVersion: String? = null
        set(value) {
            field = value
            // The installed badge is not part of VersionUiModel, so DiffUtil would see no change;
            // every row must be rebound instead.
            notifyDataSetChanged()
        }

    var onGroupListChanged: ((List<String>) -> Unit)? = null

    /**
     * commitCallback is wrapped in a Runnable so it runs once the list is committed; a null list
     * clears the groups and empties the adapter.
     */
    fun updateData(list: List<VersionInfo>?, commitCallback: (() -> Unit)? = null) {
        if (list == null) {
            groups.clear()
            groupList.clear()
            onGroupListChanged?.invoke(groupList)
            submitList(null, commitCallback?.let { Runnable { it() } })
            return
        }

        // Newest group first, then newest version first within a group
        val sortedList = list.map { info ->
            val groupName = getGroupName(info.version)
            Pair(info, groupName)
        }.sortedWith { p1, p2 ->
            val (i1, g1) = p1
            val (i2, g2) = p2
            
            // Sorting is stable, so versions that compare equal keep their input order.
            val groupCmp = compareGroups(g1, g2)
            if (groupCmp != 0) return@sortedWith groupCmp
            
            compareVersions(i1.version, i2.version)
        }

        // The list is newest first, so the first non-beta entry is the latest release; null when
        // the list has no releases.
        val latestReleaseVersion = sortedList.firstOrNull { !it.first.beta }?.first?.version
        val latestBetaVersion = sortedList.firstOrNull { it.first.beta }?.first?.version
        
        val uiModels = mutableListOf<VersionUiModel>()
        groups.clear()
        groupList.clear()
        
        // Starts empty so the first row always gets a header.
        var previousGroupName = ""
        sortedList.forEachIndexed { index, pair ->
            val (info, groupName) = pair
            var groupHeader: String? = null
            
            // A header is shown whenever the group changes from the row above.
            if (groupName != previousGroupName) {
                groupHeader = groupName
                // Keeps the first index if a group name shows up again later.
                if (!groups.containsKey(groupName)) {
                    groups[groupName] = index
                    groupList.add(groupName)
                }
                previousGroupName = groupName
            }
            
            // Matching is by version string, so every row with that string gets the tag.
            val isLatestRelease = info.version == latestReleaseVersion
            val isLatestBeta = info.version == latestBetaVersion
            
            uiModels.add(VersionUiModel(info, groupHeader, isLatestRelease, isLatestBeta))
        }
        
        onGroupListChanged?.invoke(groupList)
        submitList(uiModels, commitCallback?.let { Runnable { it() } })
    }

    // Descending numeric comparison of group names such as "1.20.X"
    private fun compareGroups(g1: String, g2: String): Int {
        val parts1 = g1.replace(".X", "").split(".").map { it.toIntOrNull() ?: 0 }
        val parts2 = g2.replace(".X", "").split(".").map { it.toIntOrNull() ?: 0 }
        val maxLen = max(parts1.size, parts2.size)
        for (i in 0 until maxLen) {
            val p1 = if (i < parts1.size) parts1[i] else 0
            val p2 = if (i < parts2.size) parts2[i] else 0
            // Returning p2 - p1 puts larger numbers first: "2.X" ([2]) against "1.20.X" ([1, 20])
            // gives 1 - 2 = -1, so 2.X comes first.
            if (p1 != p2) return p2 - p1
        }
        return 0
    }

    // Descending numeric comparison of dotted version strings
    private fun compareVersions(v1: String, v2: String): Int {
        // Parts that are not numbers count as 0, and missing trailing parts are treated as 0.
        val parts1 = v1.split(".").map { it.toIntOrNull() ?: 0 }
        val parts2 = v2.split(".").map { it.toIntOrNull() ?: 0 }
        val maxLen = max(parts1.size, parts2.size)
        for (i in 0 until maxLen) {
            val p1 = if (i < parts1.size) parts1[i] else 0
            val p2 = if (i < parts2.size) parts2[i] else 0
            // For "1.20.10" against "1.20.9", 9 - 10 = -1, so 1.20.10 sorts first.
            if (p1 != p2) return p2 - p1
        }
        return 0
    }

    fun getPositionForGroup(group: String): Int {
        // An unknown group falls back to position 0.
        return groups[group] ?: 0
    }

    fun getGroupForPosition(position: Int): String {
        // Out-of-range positions yield an empty string, not an exception.
        return if (position in 0 until currentList.size) {
            getGroupName(currentList[position].versionInfo.version)
        } else {
            ""
        }
    }

    private fun getGroupName(version: String): String {
        val parts = version.split(".")
        if (parts.isEmpty()) return "Unknown"
        // Major versions 0 and 1 are grouped by their minor version: "1.20.4" becomes "1.20.X" and
        // "1" becomes "1.X". Any other major is grouped alone, so "2.3" becomes "2.X".
        return when (parts[0]) {
            "0", "1" -> if (parts.size >= 2) "${parts[0]}.${parts[1]}.X" else "${parts[0]}.X"
            else -> "${parts[0]}.X"
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VersionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_version, parent, false)
        return VersionViewHolder(view)
    }

    override fun onBindViewHolder(holder: VersionViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Declared inner so bind can read installedVersion and onItemClick.
     */
    inner class VersionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvGroupHeader: TextView = itemView.findViewById(R.id.tvGroupHeader)
        private val tvVersion: TextView = itemView.findViewById(R.id.tvVersion)
        private val tvBeta: TextView = itemView.findViewById(R.id.tvBeta)
        private val tvInstalled: TextView = itemView.findViewById(R.id.tvInstalled)
        private val tvLatestTag: TextView = itemView.findViewById(R.id.tvLatestTag)
        private val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        private val tvSize: TextView = itemView.findViewById(R.id.tvSize)
        private val btnDownload: ImageButton = itemView.findViewById(R.id.btnDownload)

        fun bind(uiModel: VersionUiModel) {
            val info = uiModel.versionInfo
            
            // Each branch sets visibility explicitly because recycled views keep the state of
            // their previous row.
            if (uiModel.groupHeader != null) {
                tvGroupHeader.text = uiModel.groupHeader
                tvGroupHeader.visibility = View.VISIBLE
            } else {
                tvGroupHeader.visibility = View.GONE
            }

            tvVersion.text = info.version
            tvDate.text = info.date
            tvSize.text = info.size
            tvBeta.visibility = if (info.beta) View.VISIBLE else View.GONE

            if (installedVersion != null && info.version == installedVersion) {
                tvInstalled.visibility = View.VISIBLE
            } else {
                tvInstalled.visibility = View.GONE
            }
            
            // When a row is both, the release tag takes priority over the beta tag.
            if (uiModel.isLatestRelease) {
                tvLatestTag.text = "最新正式版"
                tvLatestTag.visibility = View.VISIBLE
            } else if (uiModel.isLatestBeta) {
                tvLatestTag.text = "最新Beta版"
                tvLatestTag.visibility = View.VISIBLE
            } else {
                tvLatestTag.visibility = View.GONE
            }

            // The click listeners are reset on every bind so they capture this row's VersionInfo,
            // not a recycled one.
            itemView.setOnClickListener { onItemClick(info) }
            btnDownload.setOnClickListener { onItemClick(info) }
        }
    }

    class VersionDiffCallback : DiffUtil.ItemCallback<VersionUiModel>() {
        override fun areItemsTheSame(oldItem: VersionUiModel, newItem: VersionUiModel): Boolean {
            // Rows are matched by version string alone, so duplicate version strings look like the
            // same item.
            return oldItem.versionInfo.version == newItem.versionInfo.version
        }

        override fun areContentsTheSame(oldItem: VersionUiModel, newItem: VersionUiModel): Boolean {
            // Uses data-class equality, so a change to the header or a tag flag causes a rebind.
            return oldItem == newItem
        }
    }
}
