package com.teldaro.internal.network

/**
 * Error body of a backoffice answer outside 2xx, such as `{"error": "unauthorized"}`.
 */
data class ErrorResponse(val error: String? = null)
