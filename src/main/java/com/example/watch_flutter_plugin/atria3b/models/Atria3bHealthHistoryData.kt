package com.example.watch_flutter_plugin.atria3b.models

data class Atria3bHealthHistoryData(
	val heartRate: Int,
	val hrv: Int,

	val cvrr: Int,
	val bloodOxygen: Int,

	val steps: Int,

	//systolic blood pressure
	val systolicBloodPressure: Int,

	//diastolic blood pressure
	val diastolicBloodPressure: Int,

	//the integer part of the body temperature
	val tempIntValue: Int,

	//the decimal part of the temperature
	val tempFloatValue: Int,

	val respiratoryRateValue: Int,

	val startTime: Long  //create time
) {
	companion object {
		/**
		 * A tempFloatValue equal to 0xf (15) marks the decimal part as an error value, not a
		 * reading.
		 */
		const val ERROR_TEMPERATURE_DECIMAL_PART_VALUE: Int = 0xf
	}
}
