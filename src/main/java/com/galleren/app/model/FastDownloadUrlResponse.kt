/*
 * Holds a single download URL, which may be null.
 */
package com.galleren.app.model

data class FastDownloadUrlResponse(
    val url: String?
)
