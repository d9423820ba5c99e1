/*
 * Turns body-composition readings from two scale libraries into JSON events for the Flutter
 * stream. onGetFatData expands a BodyFatData with AicareBleConfig.getMoreFatData and adjusts the
 * result by AppMode. onGetDara2BodyMeasurement fills a BodyData from a QNScaleData item list,
 * derives extra fields and then recomputes basal metabolic rate. Both use
 * calculateBasalMetabolicRate and write results back into the objects they receive or build. Each
 * call sends at most one success event, or one error event if anything throws.
 */
package com.dorletra.handler

import aicare.net.cn.iweightlibrary.entity.BodyFatData
import aicare.net.cn.iweightlibrary.entity.User
import aicare.net.cn.iweightlibrary.utils.AicareBleConfig

import android.util.Log

import com.dorletra.entity.AppMode
import com.dorletra.entity.BodyData
import com.dorletra.entity.FTFatData
import com.dorletra.entity.FTUser
import com.dorletra.interactor.BodyDataInteractor
import com.qn.device.out.QNScaleData

class BodyDataHandler: BaseHandler(), BodyDataInteractor {

    /**
     * Does nothing when bodyFatData is null. A null user makes sex, height and age fall back to -1
     * in every formula. Weight is divided by 10 wherever it enters a calculation, so a weight of
     * 700 is used as 70.0.
     */
    override fun onGetFatData(
        isStable: Boolean,
        bodyFatData: BodyFatData?,
        user: User?,
        appMode: AppMode?,
    ) {
        Log.d("[SCALE]", "On get fat data: $isStable Body fat data = $bodyFatData")
        Log.d("[SCALE]", "App mode = $appMode")

        bodyFatData?.let { fatData ->
            try {
                // General calculation
                val moreFatData =
                    AicareBleConfig.getMoreFatData(
                        user?.sex ?: -1,
                        user?.height ?: -1,
                        fatData.weight / 10.0,
                        fatData.bfr,
                        fatData.rom,
                        fatData.pp
                    )

                // Muscle mass is fat-free weight minus fatData.bm. It is stored back on
                // moreFatData, so it is also sent as the muscle mass field.
                moreFatData.muscleMass = moreFatData.removeFatWeight - fatData.bm
                // Percentage of the scaled weight: a muscleMass of 52.5 with weight 700 gives 52.5
                // / 70.0 * 100 = 75.0.
                val musclePercentage =
                    (moreFatData.muscleMass / (fatData.weight / 10.0)) * 100
                // Starts as the reported uvi, and only ATHLETE mode changes it.
                var bodyAge = fatData.uvi

                // Only ATHLETE mode fills and sends these. The other paths send the raw bfr and
                // vwc instead.
                var fatRate = 0.0
                var moisture = 0.0
                // GENERAL, null and any other mode only compute bmr and fall through to the shared
                // send below. ATHLETE and PREGNANCY send their own event and return, so each call
                // sends at most one success.
                when (appMode) {
                    AppMode.GENERAL -> {
                        // Overwrites bmr on the caller's BodyFatData before it is read for the
                        // event.
                        fatData.bmr = calculateBasalMetabolicRate(
                            moreFatData.removeFatWeight,
                            moreFatData.fat,
                            user?.sex ?: -1,
                            user?.age ?: -1,
                        )
                    }
                    AppMode.ATHLETE -> {
                        // Athlete mode corrects fat rate, moisture and body age
                        val fatMoistureResult = getFatRateAndMoisture(
                            user?.sex ?: -1,
                            fatData.bfr, fatData.vwc
                        )
                        fatRate = fatMoistureResult.first
                        moisture = fatMoistureResult.second
                        // With a positive muscle percentage, a uvi above 3 is lowered by 2 (30
                        // becomes 28) and a uvi in (0, 3] becomes 1.0. A uvi of zero or below, or
                        // a muscle percentage that is not positive, keeps uvi.
                        bodyAge = (if (musclePercentage > 0) {
                            if (fatData.uvi > 0) {
                                if (fatData.uvi > 3) {
                                    fatData.uvi - 2
                                } else 1.0
                            } else fatData.uvi
                        } else fatData.uvi)

                        fatData.bmr = calculateBasalMetabolicRate(
                            moreFatData.removeFatWeight,
                            moreFatData.fat,
                            user?.sex ?: -1,
                            user?.age ?: -1,
                        )

                        // Same field order as the shared send below, except that the corrected fat
                        // rate and moisture take the place of bfr and vwc.
                        eventSink?.success(
                            gson.toJson(
                                FTFatData(
                                    fatData.weight,
                                    fatData.bmi,
                                    fatRate,
                                    musclePercentage,
                                    moisture,
                                    fatData.bm,
                                    fatData.bmr,
                                    fatData.pp,
                                    fatData.age,
                                    bodyAge,
                                    fatData.sfr,
                                    moreFatData.standardWeight,
                                    moreFatData.controlWeight,
                                    moreFatData.fat,
                                    moreFatData.removeFatWeight,
                                    moreFatData.muscleMass,
                                    moreFatData.protein
                                )
                            )
                        )
                        // Returning skips the shared send, so the corrected event is not followed
                        // by an uncorrected one.
                        return
                    }
                    AppMode.PREGNANCY -> {
                        // Only weight and bmi are sent. The other FTFatData fields keep their
                        // defaults, and the values computed above are discarded.
                        eventSink?.success(
                            gson.toJson(
                                FTFatData(
                                    weight = fatData.weight,
                                    bmi = fatData.bmi,
                                )
                            )
                        )
                        return
                    }

                    else -> {
                        fatData.bmr = calculateBasalMetabolicRate(
                            moreFatData.removeFatWeight,
                            moreFatData.fat,
                            user?.sex ?: -1,
                            user?.age ?: -1,
                        )
                    }
                }

                // Positional arguments bind to FTFatData's constructor order, so reordering them
                // would swap fields in the JSON without any compile error when the types match.
                eventSink?.success(
                    gson.toJson(
                        FTFatData(
                            fatData.weight,
                            fatData.bmi,
                            fatData.bfr,
                            musclePercentage,
                            fatData.vwc,
                            fatData.bm,
                            fatData.bmr,
                            fatData.pp,
                            fatData.age,
                            bodyAge,
                            fatData.sfr,
                            moreFatData.standardWeight,
                            moreFatData.controlWeight,
                            moreFatData.fat,
                            moreFatData.removeFatWeight,
                            moreFatData.muscleMass,
                            moreFatData.protein
                        )
                    )
                )
            } catch (e: Exception) {
                // Any exception from the library call, the arithmetic or the JSON encoding turns
                // into an error event, so the listener sees a failure instead of silence.
                Log.d("[SCALE]", "Exception ${e.message}")
                eventSink?.error("", "", "")
            }
        }
    }

    /**
     * Emits nothing at all when data is null. A null user gives height 0 to the derived fields,
     * and sex and age of -1 to the BMR formula.
     */
    override fun onGetDara2BodyMeasurement(
        data: QNScaleData?,
        appMode: AppMode?,
        user: FTUser?,
    ) {
        try {
            val fatData = BodyData()
            if (data != null) {
                // Each item is routed by its numeric type. Unlisted types are ignored, and a
                // repeated type keeps its last value.
                data.allItem.forEach {
                    when (it.type) {
                        // Weight is stored times 10, so a value of 70 becomes 700.
                        // calculateAdditionalFields divides by 10 again before using it.
                        1 -> fatData.weight = it.value * 10
                        2 -> fatData.bmi = it.value
                        3 -> fatData.fatMass = it.value
                        4 -> fatData.subcutaneousFat = it.value
                        5 -> fatData.viscelarFat = it.value
                        6 -> fatData.moisture = it.value
                        7 -> fatData.muscle = it.value
                        8 -> fatData.boneMass = it.value
                        9 -> fatData.basalMetabolicRate = it.value
                        10 -> fatData.bodyShape = it.value
                        11 -> fatData.proteinMass = it.value
                        12 -> fatData.lbm = it.value
                        13 -> fatData.muscleMass = it.value
                        14 -> fatData.physicalAge = it.value
                        15 -> fatData.score = it.value
                        16 -> fatData.heartRate = it.value
                        17 -> fatData.heartIndex = it.value
                        21 -> fatData.fatRate = it.value
                        22 -> fatData.obesityDegreeIndex = it.value
                        23 -> fatData.waterContentIndex = it.value
                        24 -> fatData.proteinRate = it.value
                        25 -> fatData.mineralSaltIndex = it.value
                        26 -> fatData.bestVisualIndex = it.value
                        27 -> fatData.standardWeight = it.value
                        28 -> fatData.controlWeight = it.value
                        29 -> fatData.fatControlIndex = it.value
                        30 -> fatData.muscleControlIndex = it.value
                        31 -> fatData.muscleRate = it.value
                        32 -> fatData.fattyLiverRisk = it.value
                        33 -> fatData.resistance50Khz = it.value
                        34 -> fatData.resistance500Khz = it.value
                        101 -> fatData.rightArmMuscleWeightIndex = it.value
                        102 -> fatData.leftArmMuscleWeightIndex = it.value
                        103 -> fatData.trunkMuscleWeightIndex = it.value
                        104 -> fatData.rightLegMuscleIndex = it.value
                        105 -> fatData.leftLegMuscleIndex = it.value
                        106 -> fatData.rightArmFatIndex = it.value
                        107 -> fatData.leftArmFatIndex = it.value
                        108 -> fatData.trunkFatIndex = it.value
                        109 -> fatData.rightLegFatIndex = it.value
                        110 -> fatData.leftLegFatIndex = it.value
                        111 -> fatData.rightArmResistance20Index = it.value
                        112 -> fatData.leftArmResistance20Index = it.value
                        113 -> fatData.trunkArmResistance20Index = it.value
                        114 -> fatData.rightLegResistance20Index = it.value
                        115 -> fatData.leftLegResistance20Index = it.value
                        116 -> fatData.rightArmResistance100Index = it.value
                        117 -> fatData.leftArmResistance100Index = it.value
                        118 -> fatData.trunkArmResistance100Index = it.value
                        119 -> fatData.rightLegResistance100Index = it.value
                        120 -> fatData.leftLegResistance100Index = it.value
                    }
                }
                // Must run after the loop and before the BMR call. It overwrites fatMass,
                // muscleRate, standardWeight, controlWeight and proteinMass from other fields, and
                // it fills fatFreeMass, which the BMR formula reads.
                calculateAdditionalFields(fatData, user?.height ?: 0)
                // Replaces any value read from item type 9 with the local formula.
                fatData.basalMetabolicRate = calculateBasalMetabolicRate(
                    fatFreeMass = fatData.fatFreeMass,
                    fatMass = fatData.fatMass,
                    sex = user?.sex ?: -1,
                    age = user?.age ?: -1,
                )

                when (appMode) {
                    // Pregnancy zeroes the composition fields after they are computed. Fields not
                    // listed here, such as weight and bmi, are sent as read or derived.
                    AppMode.PREGNANCY -> {
                        fatData.fatRate = 0.0
                        fatData.muscleRate = 0.0
                        fatData.moisture = 0.0
                        fatData.boneMass= 0.0
                        fatData.basalMetabolicRate = 0.0
                        fatData.proteinRate = 0.0
                        fatData.physicalAge = 0.0
                        fatData.viscelarFat = 0.0
                        fatData.subcutaneousFat = 0.0
                        fatData.standardWeight = 0.0
                        fatData.controlWeight = 0.0
                        fatData.fatMass = 0.0
                        fatData.fatFreeMass = 0.0
                        fatData.muscleMass = 0.0
                        fatData.proteinMass = 0.0
                    }
                    else -> {}
                }

                Log.d("[SCALE], Dara2", "Modified FatData = ${gson.toJson(fatData)}")
                eventSink?.success(gson.toJson(fatData))
            }
        } catch (e: Exception) {
            // Errors from item mapping, the calculations or the JSON encoding all become a single
            // error event.
            eventSink?.error("", "", "")
        }
    }

    /**
     * Gender 1 uses the male corrections, and every other value, including the -1 default for a
     * missing user, uses the female ones. Fat rate drops only when positive and is clamped at 0,
     * while moisture is raised and clamped at 0. Male 20.0 and 55.0 give 16.1 and 57.2, and a
     * female fat rate of 2.0 gives 0.0.
     */
    private fun getFatRateAndMoisture(
        gender: Int,
        fatRate: Double,
        moisture: Double,
    ): Pair<Double, Double> {

        val sex = if (gender == 1) "male" else "female"

        val fatCorrection: Double
        val waterCorrection: Double

        if (sex == "male") {
            fatCorrection = 3.9
            waterCorrection = 2.2
        } else {
            fatCorrection = 3.5
            waterCorrection = 2.0
        }

        val finalFatRate = if (fatRate > 0.0) fatRate - fatCorrection else fatRate
        val correctedFatRate = if (finalFatRate < 0.0) 0.0 else finalFatRate
        val correctedMoisture = moisture + waterCorrection

        return Pair(correctedFatRate, if (correctedMoisture < 0.0) 0.0 else correctedMoisture)
    }




    /**
     * Uses weight divided by 10, and each line depends on earlier ones: standardWeight feeds
     * controlWeight and fatMass feeds fatFreeMass. With weight 700, height 170, fatRate 20 and
     * proteinRate 18, the results are weightKg 70, standardWeight (170 - 80) * 0.7 = 63.0,
     * controlWeight 7.0, fatMass 14.0, fatFreeMass 56.0 and proteinMass 12.6.
     */
    private fun calculateAdditionalFields(fatData: BodyData, height: Int) {
        val weightKg = fatData.weight / 10

        fatData.muscleRate = (fatData.muscleMass/ weightKg) * 100
        fatData.standardWeight = (height - 80) * 0.7
        fatData.controlWeight = weightKg - fatData.standardWeight
        fatData.fatMass = weightKg * fatData.fatRate/100
        fatData.fatFreeMass = weightKg - fatData.fatMass
        fatData.proteinMass = weightKg *fatData.proteinRate/100
    }

    /**
     * Linear in fat-free mass, fat mass and age, plus a sex term. Sex 2 adds nothing, and any
     * other value is multiplied by 198, so 1 adds 198 and the -1 default subtracts 198. Fat-free
     * mass 55, fat 15, sex 1 and age 30 give 747.285 + 144.195 + 198 - 100.53 + 674 = 1662.95.
     */
    private fun calculateBasalMetabolicRate(
        fatFreeMass: Double,
        fatMass: Double,
        sex: Int,
        age: Int,
    ): Double {
        return (13.587 * fatFreeMass) + (9.613 * fatMass) + (198 * when (sex) {
            2 -> 0
            else -> sex
        }) - (3.351 * age) + 674
    }
}
