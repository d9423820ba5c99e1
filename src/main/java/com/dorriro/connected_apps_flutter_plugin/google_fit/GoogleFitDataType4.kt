package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.reflect.TypeToken

/**
 * Token for a list of Double-valued WriteData entries for Gson.
 */
class GoogleFitDataType4 : TypeToken<ArrayList<WriteData<Double>>>() {}
