/*
 * Sync payload tagged DATA_TYPE_OXYGEN that carries oxygen samples under the JSON key oxygenData.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

data class OxygenDataList(@SerializedName("oxygenData")
                          val oxygenData : List<OxygenData>) :
    SyncData(DATA_TYPE_OXYGEN)
