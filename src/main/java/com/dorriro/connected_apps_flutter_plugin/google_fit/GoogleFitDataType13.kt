package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.reflect.TypeToken

/**
 * Without this subclass erasure would drop Double; Gson needs it kept.
 */
class GoogleFitDataType13 : TypeToken<ArrayList<WriteData<Double>>>() {}
