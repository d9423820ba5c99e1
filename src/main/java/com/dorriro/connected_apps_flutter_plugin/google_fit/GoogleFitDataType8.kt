package com.dorriro.connected_apps_flutter_plugin.google_fit

import com.google.gson.reflect.TypeToken

/**
 * Int-valued entries, matching GoogleFitDataType3 rather than the Double tokens.
 */
class GoogleFitDataType8 : TypeToken<ArrayList<WriteData<Int>>>() {}
