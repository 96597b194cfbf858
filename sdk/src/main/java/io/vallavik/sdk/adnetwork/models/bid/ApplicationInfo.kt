/*
 * Builds the app description for a bid request from the host package. The constructor reads the
 * bundle, version name and label through PackageManager, while id, domain, store URL and publisher
 * stay null until set. Instances come through the companion, which hands the constructor to
 * SingletonHolder as its factory.
 */
package io.vallavik.sdk.adnetwork.models.bid

import android.content.Context
import android.content.pm.PackageManager

import com.google.gson.annotations.SerializedName

import io.vallavik.sdk.SingletonHolder
import io.vallavik.sdk.internal.Exclude

class ApplicationInfo(@field:Exclude val context: Context) {
    @SerializedName("id")
    var id: String? = null
    @SerializedName("name")
    var name: String? = null
    @SerializedName("bundle")
    var bundle: String? = null
    @SerializedName("domain")
    var domain: String? = null
    @SerializedName("storeurl")
    var storeUrl: String? = null
    @SerializedName("ver")
    var version: String? = null
    @SerializedName("publisher")
    var publisher: Publisher? = null
    @SerializedName("ext")
    val extension: Extension

    // Empty placeholder serialized as the "ext" object
    class Extension

    /**
     * Looks up the running app's own package; version stays null when versionName is unset.
     */
    init {
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        bundle = packageInfo.packageName
        version = packageInfo.versionName
        val applicationInfo = context.applicationInfo
        name = context.packageManager.getApplicationLabel(applicationInfo).toString()
        extension = Extension()
    }

    companion object : SingletonHolder<ApplicationInfo, Context>(::ApplicationInfo)
}
