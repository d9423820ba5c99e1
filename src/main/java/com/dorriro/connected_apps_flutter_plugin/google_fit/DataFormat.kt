/*
 * Names three data formats: Undefined, History and Session.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

/**
 * Entry order fixes ordinal values, so reordering changes ordinal() and comparisons.
 */
enum class DataFormat {
    Undefined,
    History,
    Session
}
