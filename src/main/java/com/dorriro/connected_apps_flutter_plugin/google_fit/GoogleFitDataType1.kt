package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.reflect.TypeToken

/**
 * Subclassing keeps the full generic list type visible to Gson after erasure.
 */
class GoogleFitDataType1 : TypeToken<ArrayList<WriteData<Double>>>() {}
