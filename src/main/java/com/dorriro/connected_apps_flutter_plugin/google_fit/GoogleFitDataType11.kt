package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.reflect.TypeToken

/**
 * Same Double payload shape as GoogleFitDataType1, kept as its own token class.
 */
class GoogleFitDataType11 : TypeToken<ArrayList<WriteData<Double>>>() {}
