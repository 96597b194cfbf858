/*
 * Tells Gson to skip any field that carries the Exclude annotation, and never to skip a whole
 * class.
 */
package io.vallavik.sdk.internal

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes

class AnnotationExclusionStrategy : ExclusionStrategy {
    override fun shouldSkipClass(clazz: Class<*>?): Boolean = false

    override fun shouldSkipField(f: FieldAttributes?): Boolean {
        return f?.getAnnotation(Exclude::class.java) != null
    }
}
