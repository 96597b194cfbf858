package io.vallavik.sdk

import android.content.Context

import androidx.startup.Initializer

class VallavikInitializer : Initializer<VallavikSDK> {

    /**
     * The empty block builds a configuration with no overrides before the SDK is set up.
     */
    override fun create(context: Context): VallavikSDK {
        val configuration = Configuration.build(context) {}

        return VallavikSDK.setup(context, configuration)
    }

    /**
     * No dependencies, so this can run before any other initializer.
     */
    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return mutableListOf()
    }
}
