package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Opens store pages, through the store app's market:// links when useStoreApp is true. */
class StoreUtils(private val activity: Activity, private val useStoreApp: Boolean) {
    val marketUriPrefix = "market://details?id="
    val storeLinkPrefix = "https://play.google.com/store/apps/details?id="

    /**
     * Uses the calling activity's own package, so this always opens this app's page.
     */
    fun rateApp() {
        open((if (useStoreApp) marketUriPrefix else storeLinkPrefix) + activity.packageName)
    }

    fun openShop() {
        open((if (useStoreApp) "market://search?q=pub:" else "https://play.google.com/store/search?q=pub:") + PUBLISHER)
    }

    private fun open(link: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_LONG).show()
        }
    }

    private companion object {
        const val PUBLISHER = "Evvivan"
    }
}
