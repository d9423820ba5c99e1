package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.reflect.TypeToken

/**
 * Gson deserializes each WriteData value as Double using this token.
 */
class GoogleFitDataType7 : TypeToken<ArrayList<WriteData<Double>>>() {}
