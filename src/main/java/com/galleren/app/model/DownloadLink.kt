/*
 * One named download URL, with a password that defaults to null when absent.
 */
package com.galleren.app.model

data class DownloadLink(
    val name: String,
    val url: String,
    val password: String? = null
)
