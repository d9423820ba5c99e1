package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.reflect.TypeToken

/**
 * Captured generic type lets Gson produce WriteData<Double> rather than raw maps.
 */
class GoogleFitDataType5 : TypeToken<ArrayList<WriteData<Double>>>() {}
