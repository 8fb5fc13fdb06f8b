/*
 * Groups a version string and type with its list of download links.
 */
package com.galleren.app.model

data class DownloadData(
    val version: String,
    val type: String,
    val downloads: List<DownloadLink>
)
