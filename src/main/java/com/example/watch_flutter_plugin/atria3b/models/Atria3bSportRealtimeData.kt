/*
 * Declares an empty class with no fields, parameters or methods.
 */
package com.example.watch_flutter_plugin.atria3b.models

class Atria3bSportRealtimeData
