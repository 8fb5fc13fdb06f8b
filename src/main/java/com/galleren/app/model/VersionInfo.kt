/*
 * One release entry with its beta flag, string date and size, and an optional id.
 */
package com.galleren.app.model

data class VersionInfo(
    val version: String,
    val beta: Boolean,
    val date: String,
    val size: String,
    val id: String? = null
)
