package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.reflect.TypeToken

/**
 * Token for a list of WriteData whose values deserialize as Double.
 */
class GoogleFitDataType14 : TypeToken<ArrayList<WriteData<Double>>>() {}
