/*
 * Callback that passes on a numeric result code with an optional message.
 */
package com.dorletra.interactor

interface ResultInteractor {
    fun onGetResult(resultCode: Int, message: String?)
}
