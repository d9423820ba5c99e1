package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

/**
 * Captures ArrayList<WriteData<JsonObject>> so Gson rebuilds each entry's object payload.
 */
class GoogleFitDataType10 : TypeToken<ArrayList<WriteData<JsonObject>>>() {}
