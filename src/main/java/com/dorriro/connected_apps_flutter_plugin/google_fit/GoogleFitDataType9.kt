package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

/**
 * JsonObject payloads stay unparsed per entry, same shape as GoogleFitDataType10.
 */
class GoogleFitDataType9 : TypeToken<ArrayList<WriteData<JsonObject>>>() {}
