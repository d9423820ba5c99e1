package com.dorletra.helper

// Simple class name, cut to 23 characters for use as a log tag.
val Any.TAG: String
    get() {
        val tag = javaClass.simpleName
        // For example, a 30-character class name keeps only its first 23 characters.
        return if (tag.length <= 23) tag else tag.substring(0, 23)
    }
