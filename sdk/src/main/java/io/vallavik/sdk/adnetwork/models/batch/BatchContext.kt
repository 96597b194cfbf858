/*
 * Collects app, device, OS, locale, screen and time zone details from an Android Context, all
 * filled once by the init block at construction. writeKey and adData stay null until a caller
 * assigns them.
 */
package io.vallavik.sdk.adnetwork.models.batch

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import androidx.annotation.NonNull
import androidx.core.content.pm.PackageInfoCompat
import com.google.gson.annotations.SerializedName
import io.vallavik.sdk.internal.Exclude
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * Suppresses the HardwareIds lint warning raised by reading Settings.Secure.ANDROID_ID in init.
 */
@SuppressLint("HardwareIds")
data class BatchContext(
    @Exclude
    @NonNull
    val context: Context
) {
    @SerializedName("writeKey")
    var writeKey: String? = null

    @SerializedName("app")
    var app: App?

    @SerializedName("device")
    var device: Device?

    @SerializedName("os")
    var os: OS?

    @SerializedName("locale")
    var locale: String?

    @SerializedName("screen")
    var screen: Screen?

    @SerializedName("timezone")
    var timeZone: String?

    @SerializedName("adData")
    var adData: Any? = null

    init {
        val manager = context.packageManager
        // A NameNotFoundException from this lookup is not caught and leaves the constructor.
        val info = manager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)

        // The long version code is stored as its decimal string.
        val build = PackageInfoCompat.getLongVersionCode(info).toString()
        val name = context.applicationInfo.let {
            manager.getApplicationLabel(it).toString()
        }
        val namespace = info.packageName
        // versionName can be null, which the nullable App.version accepts.
        val version = info.versionName

        app = App(build, name, namespace, version)

        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val deviceName = Build.DEVICE
        val type = "Android"

        device = Device(
            id = id,
            manufacturer = manufacturer,
            model = model,
            name = deviceName,
            type = type
        )

        os = OS(name = "Android", version = Build.VERSION.SDK_INT.toString())

        // Stores the readable display name, such as English (United States), not a language tag.
        locale = Locale.getDefault().displayName

        val dm: DisplayMetrics = context.resources.displayMetrics
        // Pixels divided by density give dp: 1080 px at density 2.625 is 411.43, rounded to 411.
        val width = (dm.widthPixels / dm.density).roundToInt()
        val height = (dm.heightPixels / dm.density).roundToInt()

        screen = Screen(width = width.toString(), height = height.toString())
        timeZone = TimeZone.getDefault().id
    }
}
