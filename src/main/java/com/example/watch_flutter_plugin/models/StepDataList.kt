/*
 * Wraps StepData samples as a sync message tagged DATA_TYPE_STEP.
 */
package com.example.watch_flutter_plugin.models

import com.google.gson.annotations.SerializedName

data class StepDataList (
    @SerializedName("stepData") val stepData: List<StepData>
): SyncData(DATA_TYPE_STEP)
