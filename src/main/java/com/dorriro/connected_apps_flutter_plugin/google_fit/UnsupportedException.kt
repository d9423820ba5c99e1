/*
 * Exception that WriteRequest.fromCall throws when a type key has no Google Fit mapping.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

class UnsupportedException(message: String) : Exception(message)
