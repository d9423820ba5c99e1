package com.teldaro.internal.network

/**
 * Represents the result of a network operation.
 */
sealed class NetworkResult<out T> {
  /** A success state. */
  data class Success<T>(val value: T) : NetworkResult<T>()

  /**
   * An error state with an optional http status [code] (e.g. 400 or 500).
   *
   * Optionally [error] contains the detailed error.
   */
  data class HttpError(
    val code: Int? = null,
    val error: ErrorResponse? = null,
  ) : NetworkResult<Nothing>() {
    /**
     * A null code falls through to OTHER. For example, 404 gives CLIENT_ERROR, 503 gives
     * SERVER_ERROR and 302 gives OTHER.
     */
    val category: ErrorCategory
      get() = when (code) {
        in 400..499 -> ErrorCategory.CLIENT_ERROR
        in 500..599 -> ErrorCategory.SERVER_ERROR
        else -> ErrorCategory.OTHER
      }

    enum class ErrorCategory {
      CLIENT_ERROR, SERVER_ERROR, OTHER
    }
  }

  /** An empty successful state. */
  object Empty : NetworkResult<Nothing>()

  /**
   * An error state due to I/O failure.
   */
  data class IOError(val throwable: Throwable) : NetworkResult<Nothing>()
}
