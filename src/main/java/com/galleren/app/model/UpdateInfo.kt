/*
 * Update details that Gson maps from snake_case keys to camelCase properties through
 * SerializedName.
 */
package com.galleren.app.model

import com.google.gson.annotations.SerializedName

data class UpdateInfo(
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String,
    @SerializedName("changelog") val changelog: String,
    @SerializedName("download_url") val downloadUrl: String,
    @SerializedName("netdisk_url") val netdiskUrl: String?,
    @SerializedName("force_update") val forceUpdate: Boolean
)
