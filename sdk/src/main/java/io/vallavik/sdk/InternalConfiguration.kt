package io.vallavik.sdk

/**
 * Marks a configuration value that the SDK takes from the app's manifest for itself.
 */
annotation class InternalConfiguration
