/*
 * Generic envelope that pairs a success flag and message with a typed payload.
 */
package com.galleren.app.model

data class ApiResponse<T>(
    val success: Boolean,
    val data: T,
    val message: String
)
