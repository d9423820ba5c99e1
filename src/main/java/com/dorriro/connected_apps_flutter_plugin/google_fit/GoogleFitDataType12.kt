package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.reflect.TypeToken

/**
 * Gson reads each entry's value as Double through this captured type.
 */
class GoogleFitDataType12 : TypeToken<ArrayList<WriteData<Double>>>() {}
