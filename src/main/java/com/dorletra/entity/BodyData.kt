package com.dorletra.entity

/**
 * Plain mutable holder. Every field starts at 0.0, so a value never set reads as zero rather than
 * null, and zero cannot be told apart from a missing value.
 */
class BodyData {

    var weight: Double = 0.0 //体重
    var bodyShape: Double = 0.0 //身体形态
    var score: Double = 0.0
    var bmi: Double = 0.0//身体质量指数
    var fatRate: Double = 0.0//体脂率
    var subcutaneousFat: Double = 0.0//皮下脂肪率
    var viscelarFat: Double = 0.0 //内脏脂肪指数
    var moisture: Double = 0.0 //水分
    var fatMass: Double = 0.0//脂肪量
    /**
     * lbm and fatFreeMass are separate fields, and nothing here derives one from the other, so
     * each must be set on its own.
     */
    var lbm: Double = 0.0  //去脂体重
    var boneMass: Double = 0.0 //骨量
    var muscle: Double = 0.0 //肌肉量
    var muscleRate: Double = 0.0 //骨骼肌率 肌肉率
    var heartRate: Double = 0.0 //心率
    var physicalAge: Double = 0.0 //体年龄
    var basalMetabolicRate: Double = 0.0 //基础代谢率
    var fattyLiverRisk: Double = 0.0 //脂肪肝危险
    var heartIndex: Double = 0.0 //心脏指数
    var fatFreeMass: Double = 0.0 //非脂肪体重
    var standardWeight: Double = 0.0 //标准体重
    var controlWeight: Double = 0.0 //体重控制
    var muscleControlIndex: Double = 0.0 //肌肉控制指数
    var fatControlIndex: Double = 0.0  //脂肪控制指数
    var bestVisualIndex: Double = 0.0 //最适视觉指数
    var mineralSaltIndex: Double = 0.0 //无机盐指数
    var waterContentIndex: Double = 0.0 //含水量指数
    var proteinMass: Double = 0.0 //蛋白质质量
    var proteinRate: Double = 0.0 //蛋白质比率

    var obesityDegreeIndex: Double = 0.0 //肥胖度指数
    /**
     * muscleMass is kept apart from muscle; setting one leaves the other at 0.0.
     */
    var muscleMass: Double = 0.0 //肌肉质量

    //左上肢
    var leftArmFatIndex: Double = 0.0 //左上肢脂肪指数
    var leftArmMuscleWeightIndex: Double = 0.0 //左上肢肌肉比重指数
    var leftArmResistance20Index: Double = 0.0 //左上肢20电阻指数
    var leftArmResistance100Index: Double = 0.0 //左上肢100电阻指数


    //右上肢
    var rightArmFatIndex: Double = 0.0 //右上肢脂肪指数
    var rightArmMuscleWeightIndex: Double = 0.0 //右上肢肌肉比重指数
    var rightArmResistance20Index: Double = 0.0 //右上肢20电阻指数
    var rightArmResistance100Index: Double = 0.0 //右上肢100电阻指数

    //左下肢
    var leftLegFatIndex: Double = 0.0 //左下肢脂肪指数
    var leftLegMuscleIndex: Double = 0.0 //左下肢肌肉指数
    var leftLegResistance20Index: Double = 0.0 //左下肢20电阻指数
    var leftLegResistance100Index: Double = 0.0 //左下肢100电阻指数

    //右下肢
    var rightLegFatIndex: Double = 0.0 //右下肢脂肪指数
    var rightLegMuscleIndex: Double = 0.0 //右下肢肌肉指数
    var rightLegResistance20Index: Double = 0.0 //右下肢20电阻指数
    var rightLegResistance100Index: Double = 0.0 //右下肢100电阻指数
    //躯干
    var trunkFatIndex: Double = 0.0 //躯干脂肪指数
    var trunkMuscleWeightIndex: Double = 0.0 //躯干肌肉比重指数
    var trunkArmResistance20Index: Double = 0.0 //躯干上肢20电阻
    var trunkArmResistance100Index: Double = 0.0 //躯干上肢100电阻
    //电阻
    var resistance500Khz: Double = 0.0 //500 频率下电阻
    var resistance50Khz: Double = 0.0  //50 频率下电阻
}
