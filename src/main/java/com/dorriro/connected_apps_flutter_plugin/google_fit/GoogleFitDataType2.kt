package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.reflect.TypeToken

/**
 * Same list-of-Double shape as GoogleFitDataType1, as a separate token.
 */
class GoogleFitDataType2 : TypeToken<ArrayList<WriteData<Double>>>() {}
