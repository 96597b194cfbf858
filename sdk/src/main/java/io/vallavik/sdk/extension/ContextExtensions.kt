package io.vallavik.sdk.extension

import android.content.Context
import android.content.pm.PackageManager
import io.vallavik.sdk.Configuration

/**
 * The environment that the app's manifest names in its meta-data io.vallavik.sdk.ENVIRONMENT
 * (PROD, STAG or TEST), null when it names none.
 */
fun Context.getEnvironment(): Result<String?> = runCatching {
    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        .metaData.getString("io.vallavik.sdk.ENVIRONMENT")
}

/**
 * The write key and the ad network's write key (null when the manifest gives none), read as the
 * Configuration does.
 */
fun Context.getWriteKeys(): Result<Pair<String, String?>> = runCatching {
    Configuration.Builder(this).build().let { it.writeKey to it.writeKeyForAdNetwork }
}
