/*
 * Pairs a total count with a list of version entries.
 */
package com.galleren.app.model

data class VersionListData(
    val total: Int,
    val versions: List<VersionInfo>
)
