package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.reflect.TypeToken

/**
 * Int payload: Gson targets Int here, unlike the Double-valued tokens.
 */
class GoogleFitDataType3 : TypeToken<ArrayList<WriteData<Int>>>() {}
