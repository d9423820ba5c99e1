package com.dorletra.entity

/**
 * Three modes: standard, athlete and pregnancy.
 */
enum class AppMode {
    GENERAL, //标准
    ATHLETE, //运动员
    PREGNANCY//孕妇
}
