package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.reflect.TypeToken

/**
 * Same Double-valued list shape as the other Double tokens here.
 */
class GoogleFitDataType6 : TypeToken<ArrayList<WriteData<Double>>>() {}
