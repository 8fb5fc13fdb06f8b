/*
 * Holds one version row plus its optional group header and tag flags.
 */
package com.galleren.app.ui

import com.galleren.app.model.VersionInfo

data class VersionUiModel(
    val versionInfo: VersionInfo,
    val groupHeader: String?,
    val isLatestRelease: Boolean,
    val isLatestBeta: Boolean
)
