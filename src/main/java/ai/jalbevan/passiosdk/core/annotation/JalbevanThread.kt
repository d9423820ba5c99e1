/*
 * Declares a marker annotation for functions, constructors, types and parameters that the compiler
 * drops, since it is kept only in source.
 */
package ai.jalbevan.passiosdk.core.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION,
        AnnotationTarget.CONSTRUCTOR,
        AnnotationTarget.TYPE,
        AnnotationTarget.VALUE_PARAMETER)
annotation class JalbevanThread
