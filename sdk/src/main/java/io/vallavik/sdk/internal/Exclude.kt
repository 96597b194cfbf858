/*
 * Marker annotation for fields, kept at runtime so reflection can detect it.
 */
package io.vallavik.sdk.internal

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Exclude
