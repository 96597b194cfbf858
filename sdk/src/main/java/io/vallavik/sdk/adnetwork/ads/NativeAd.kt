package io.vallavik.sdk.adnetwork.ads

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.gson.annotations.SerializedName
import io.vallavik.sdk.adnetwork.models.bid.Asset
import io.vallavik.sdk.adnetwork.models.bid.AssetImage
import io.vallavik.sdk.adnetwork.models.bid.Link
import tracking.TrackingReporter

/**
 * Native ad parsed by Gson from the winning bid's markup, an OpenRTB Native 1.2 response object.
 */
class NativeAd {
    @SerializedName("assets")
    var assets: List<Asset.Response>? = null

    @SerializedName("link")
    var link: Link? = null

    @SerializedName("imptrackers")
    var impressionTrackers: List<String>? = null

    /**
     * The id of the bid request the ad answers, when its markup carries it; impression trackers are
     * reported with it.
     */
    @SerializedName("requestId")
    var requestId: String? = null

    /**
     * Built from the assets on every read, because Gson fills this object without running
     * initializers.
     */
    val mediaContent: MediaContent
        get() {
            val images = assets?.mapNotNull { it.image } ?: emptyList()
            // An image without a type is taken as the main image when none is typed MAIN.
            val mainImage = (images.firstOrNull { it.type == AssetImage.Type.MAIN }
                ?: images.firstOrNull { it.type == null })?.url
            val vastTag = assets?.mapNotNull { it.video }?.firstOrNull()?.vastTag
            return MediaContent(mainImage, vastTag, requestId)
        }

    /**
     * Opens the link url, if any, reports the click trackers, then calls then.
     */
    fun performAdClicked(context: Context, then: () -> Unit) {
        link?.url?.takeIf { it.isNotEmpty() }?.let {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
        link?.clickTrackers?.forEach {
            TrackingReporter.getInstance(context).report(it)
        }
        then()
    }

    /**
     * The media shown by NativeMediaView: a VAST tag for video, otherwise the main image url.
     */
    class MediaContent(
        val mainImage: String?,
        val vastTag: String?,
        val requestId: String?
    ) {
        fun hasVideoContent(): Boolean = !vastTag.isNullOrEmpty()
    }
}
