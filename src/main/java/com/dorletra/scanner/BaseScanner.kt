/*
 * Start and stop contract that DaraScanner implements.
 */
package com.dorletra.scanner

interface BaseScanner {
    fun startScan()
    fun stopScan()
}
