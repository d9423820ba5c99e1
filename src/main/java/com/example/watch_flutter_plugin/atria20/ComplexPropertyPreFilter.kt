/*
 * Decides which properties fastjson writes for an object: a property is kept only when its class
 * and name are listed in the configured maps and its value is not a zero or empty reading. apply
 * matches the source class against excludes first, then includes, uses isHave for the name lookup,
 * and takes the final verdict from isFilter, which drops zero-valued fields of
 * File_protobuf_80data and its Sleep, HeartRate, Pedo and HRV parts. Initializing the companion
 * also changes fastjson's process-wide default features.
 */
package com.example.watch_flutter_plugin.atria20

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.JSONSerializer
import com.alibaba.fastjson.serializer.PropertyPreFilter
import com.alibaba.fastjson.serializer.SerializerFeature
import com.example.watch_flutter_plugin.atria20.models.File_protobuf_80data

/**
 * Both maps key a class, matched with isAssignableFrom so subclasses count too, to the property
 * names it covers.
 */
class ComplexPropertyPreFilter(private val includes: Map<Class<*>, Array<String>>, private val excludes: Map<Class<*>, Array<String>>) :
    PropertyPreFilter {

    companion object{
        /**
         * Linear search; a null s never matches, and an empty array returns false.
         */
        private fun isHave(str: Array<String>, s: String?): Boolean {
            for (str1 in str) {
                if (str1.equals(s)) {
                    return true
                }
            }
            return false
        }


        /**
         * Returns false to omit the property and true to write it; any type or name not checked
         * below is written.
         */
        private fun isFilter(name : String?, value: Any?): Boolean {
            try {
                // The nested types come before the outer File_protobuf_80data branch, so a Sleep
                // is judged by its own fields.
                when (value) {
                    is File_protobuf_80data.Sleep -> {
                        for (f in Class.forName(value.javaClass.name).declaredFields) {
                            if(f.name == name) {
                                if ("c".equals(name, true) && value.c == 0) {
                                    return false
                                }
                                if ("s".equals(name, true) && value.s == 0) {
                                    return false
                                }
                                if ("a".equals(name, true) && value.a.size == 0) {
                                    return false
                                }
                            }
                        }
                    }
                    is File_protobuf_80data.HeartRate -> {
                        for (f in Class.forName(value.javaClass.name).declaredFields) {
                            if(f.name == name) {
                                if ("a".equals(name, true) && value.a == 0) {
                                    return false
                                }
                                if ("n".equals(name, true) && value.n == 0) {
                                    return false
                                }
                                if ("x".equals(name, true) && value.x == 0) {
                                    return false
                                }
                            }
                        }
                    }
                    is File_protobuf_80data.Pedo -> {
                        for (f in Class.forName(value.javaClass.name).declaredFields) {
                            if(f.name == name) {
                                if ("a".equals(name, true) && value.a == 0) {
                                    return false
                                }
                                // For example, a Pedo with c = 0.0f has "c" omitted, while c =
                                // 1.5f keeps it.
                                if ("c".equals(name, true) && value.c == 0.0f) {
                                    return false
                                }
                                if ("d".equals(name, true) && value.d == 0) {
                                    return false
                                }
                                if ("s".equals(name, true) && value.s == 0) {
                                    return false
                                }
                                if ("t".equals(name, true) && value.t == 0) {
                                    return false
                                }
                            }
                        }
                    }
                    is File_protobuf_80data.HRV -> {
                        for (f in Class.forName(value.javaClass.name).declaredFields) {
                            if(f.name == name) {
                                if ("f".equals(name, true) && value.f == 0.0f) {
                                    return false
                                }
                                if ("m".equals(name, true) && value.m == 0f) {
                                    return false
                                }
                                if ("p".equals(name, true) && value.p == 0f) {
                                    return false
                                }
                                if ("r".equals(name, true) && value.r == 0f) {
                                    return false
                                }
                                if ("s".equals(name, true) && value.s == 0f) {
                                    return false
                                }
                            }
                        }
                    }
                    is File_protobuf_80data -> {
                        for (f in Class.forName(value.javaClass.name).declaredFields) {
                            if(f.name == name) {
                                // An outer group is dropped only when every listed sub-field is
                                // zero, e.g. "p" stays if any one of a, c, d, s or t is nonzero.
                                if ("v".equals(name, true) && value.v.f == 0f && value.v.m == 0f && value.v.p == 0f && value.v.r == 0f && value.v.s == 0f) {
                                    return false
                                }
                                if ("p".equals(name, true) && value.p.a == 0 && value.p.c == 0f && value.p.d == 0 && value.p.s == 0 && value.p.t == 0) {
                                    return false
                                }
                                if ("h".equals(name, true) && value.h.a == 0 && value.h.n == 0 && value.h.x == 0) {
                                    return false
                                }
                                if ("e".equals(name, true) && value.e.a.size == 0 && value.e.c == 0 && value.e.s == 0) {
                                    return false
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {

            }

            // Exceptions from reflection are swallowed, so a failure falls through to writing the
            // property.
            return true
        }

        /**
         * ORs DisableCircularReferenceDetect into the global default, so every later JSON call in
         * the process writes repeated objects in full rather than as references.
         */
        init {
            JSON.DEFAULT_GENERATE_FEATURE = JSON.DEFAULT_GENERATE_FEATURE or
                    SerializerFeature.DisableCircularReferenceDetect.mask
        }
    }

    override fun apply(serializer: JSONSerializer, source: Any?, name: String?): Boolean {
        // A null source has nothing to check, so the property is written.
        if (null == source) {
            return true
        } else {
            val clazz: Class<*> = source::class.java
            // 过滤字段
            for ((key, value) in excludes) {
                // The first matching exclude entry decides, and its verdict comes from isFilter,
                // so a listed name is still written unless its value is zero.
                if (key.isAssignableFrom(clazz) && isHave(value, name)) {
                    return isFilter(name, source)
                }
            }
            // 不包含要显示的字段，跟吧源过滤
            if (includes.isEmpty()) {
                return true
            }
            // 只显示具体字段
            for ((key, value) in includes) {
                // Example: includes of Sleep to ["c", "s"]; property "a" of a Sleep matches no
                // entry and ends as false, while "c" is written unless it is 0.
                if (key.isAssignableFrom(clazz) && isHave(value, name)) {
                    return  isFilter(name, source)
                }
            }
        }
        // Reached only when includes is non-empty and no entry lists this class and name, so the
        // property is omitted.
        return false
    }
}
