/*
 * Constants shared across the app: the extraction folder, the preference key for the rate dialog
 * and one request code.
 */
package unnamed

object AppConfig {
    /** The extraction folder, one level under external storage. */
    const val folderPath = "/ApkExtractor"
    const val keyShowRateDialog = "showRateDialog"
    const val requestCodeSettings = 10010
}
