/*
 * Lists the installed apps in a scrolling list and lets the user filter, search, sort and act on
 * each one. AppScanTask reads the package manager off the main thread, sorts by the "sortPref"
 * preference, and fills list with every app and filterList with the user apps. SoftwareAdapter is
 * built on filterList itself, and the rows it shows are a search-filtered view of that list. The
 * chips rebuild filterList from list through applyFilter, and sortList re-orders list and then
 * reapplies the filter. Because the adapter holds the same filterList object, that list must be
 * cleared and refilled in place and never reassigned. onCreate must set up prefs, both lists and
 * the adapter before the scan starts, and the shared bottom sheet must exist before any row is
 * tapped.
 */
package com.evvivan.appsharing.apkextractor

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.Chip
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.evvivan.appsharing.apkextractor.view.RecyclerViewFastScroller

import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Comparator

import org.apache.commons.io.FileUtils

import unnamed.ApplicationPackage
import unnamed.AppConfig
import unnamed.StoreUtils

/**
 * Registered as the SearchView's query listener in onCreateOptionsMenu, so every change to the
 * search text reaches the adapter's filter through onQueryTextChange.
 */
class MainActivity : AppCompatActivity(), SearchView.OnQueryTextListener {

    companion object {
        /**
         * The fully qualified class name, used as the tag for every Log call here.
         */
        private val TAG = MainActivity::class.java.name
    }
    
    /**
     * Every scanned app in the current sort order. applyFilter and sortList derive filterList from
     * this list, and uninstall removes entries from it.
     */
    lateinit var list: ArrayList<ApplicationPackage>
    /**
     * The subset picked by the chips. This is the very object handed to SoftwareAdapter as
     * fullList, so code clears it and adds to it but never replaces it.
     */
    lateinit var filterList: ArrayList<ApplicationPackage>
    lateinit var softwareAdapter: SoftwareAdapter
    lateinit var scanTask: AppScanTask
    lateinit var prefs: SharedPreferences
    /**
     * 0 means user apps only, 1 means system apps only and -1 means both. applyFilter sets it from
     * the chips. It starts at 0, which matches the user-only list the scan first produces.
     */
    private var filterMode = 0
    /**
     * Stays null until onCreateOptionsMenu inflates the menu, which is why applyFilter reaches it
     * only through a null check.
     */
    private var searchView: SearchView? = null
    /**
     * The app whose uninstall was just requested. onActivityResult removes it from the lists and
     * then clears it back to null.
     */
    var selectedApp: ApplicationPackage? = null

    private lateinit var clipboardManager: ClipboardManager
    /**
     * The clip most recently placed on the clipboard by the copy-link action.
     */
    lateinit var clipData: ClipData

    lateinit var storeUtils: StoreUtils
    /**
     * Created once in setupBottomSheet and reused for every app. showAppSheet rebinds its views
     * and click listeners each time it opens.
     */
    lateinit var bottomSheetDialog: com.google.android.material.bottomsheet.BottomSheetDialog


    /**
     * Formats with the default locale's date-only style, so the install time shows as a date with
     * no time of day.
     */
    private fun formatDate(timeMillis: Long): String {
        val calendar: Calendar = Calendar.getInstance()
        calendar.setTimeInMillis(timeMillis)
        return DateFormat.getDateInstance().format(calendar.time)
    }

    /**
     * Uses binary units with one decimal place. For example, 512 bytes gives 512/1024 = "0.5 Kb",
     * and 1,572,864 bytes fails the first bound but passes the second, giving 1572864/1048576 =
     * "1.5 Mb". A size of 1024⁴ bytes or more falls through to an empty string.
     */
    fun formatSize(size: Long): String {
        val decimalFormat = DecimalFormat("0.0")
        val floatSize = size.toFloat()
        return when {
            floatSize < (1024 * 1024).toFloat() -> decimalFormat.format(floatSize / 1024 ) + " Kb"
            floatSize < (1024 * 1024 * 1024).toFloat() -> decimalFormat.format(floatSize / (1024 * 1024))  + " Mb"
            // This bound is computed in Float because 1024⁴ does not fit in Int arithmetic, unlike
            // the two smaller bounds.
            floatSize < 1024f * 1024.0f * 1024.0f * 1024.0f -> decimalFormat.format(floatSize / (1024 * 1024 * 1024))  + " Gb"
            else -> ""
        }
    }

    /**
     * Copies the installed APK at sourceDir into AppConfig.folderPath under the external storage
     * root. After the copy it either shows a toast with the folder or opens a share chooser for
     * the copy. If the copy throws an IOException, its message is shown and nothing is shared.
     */
    private fun extractApk(app: ApplicationPackage, share: Boolean) {
        val externalStorageDirectory: File = Environment.getExternalStorageDirectory()
        val storageDir: String = externalStorageDirectory.absolutePath + AppConfig.folderPath
        val safeMkdirDirectory = File(storageDir)
        if (!safeMkdirDirectory.exists()) {
            // mkdir creates only the last path level, not any missing parents.
            safeMkdirDirectory.mkdir()
        }
        val source = File(app.sourceDir)
        // The file name joins the label and the package name. For example, an app labelled "Maps"
        // with package "com.example.maps" becomes "Maps_com.example.maps.apk".
        val target = File(storageDir, app.appName + "_" + app.packageName + ".apk")
        try {
            FileUtils.copyFile(source, target)
            if (!share) {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.txt_extracted, safeMkdirDirectory),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                try {
                    val subject: String = app.appName + " - " + app.packageName + ".apk"
                    val marketLink =
                        "\n----\n" + ("http://play.google.com/store/apps/details?id=" + packageName)
                    var sharingIntent: Intent
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val contentUri: Uri? = FileProvider.getUriForFile(
                            applicationContext,
                            "$packageName.provider",
                            File(storageDir, app.appName + "_" + app.packageName + ".apk")
                        )
                        sharingIntent = Intent(Intent.ACTION_SEND)
                        sharingIntent.type = "application/vnd.android.package-archive"
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, marketLink)
                        // Wrapping the intent in a chooser makes the user pick a target app each
                        // time instead of reusing a default.
                        sharingIntent = Intent.createChooser(sharingIntent, getString(R.string.txt_share_apk))
                    } else {
                        sharingIntent = Intent(Intent.ACTION_SEND)
                        sharingIntent.type = "application/vnd.android.package-archive"
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + target.absolutePath))
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, marketLink)
                        sharingIntent = Intent.createChooser(sharingIntent, getString(R.string.txt_share_apk))
                    }
                    startActivity(sharingIntent)
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
                    Log.d(TAG, e.stackTrace.contentToString())
                }
            }
        } catch (e: IOException) {
            Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE through Dexter and calls extractApk only once every
     * requested permission is granted. A null app skips the extraction. onSameThread delivers the
     * callbacks on the calling thread, which is the main thread here, where the toasts and
     * startActivity must run.
     */
    private fun extractWithPermission(app: ApplicationPackage?, share: Boolean) {
        Dexter.withActivity(this@MainActivity)
            .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : MultiplePermissionsListener {
                // Continues the request at once without showing an explanation, so the system
                // prompt appears again.
                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>,
                    token: PermissionToken
                ) { token.continuePermissionRequest() }

                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        if (app != null) {
                            extractApk(app, share)
                        }
                    }

                    // This is checked separately from the grant branch. Only a permanent denial
                    // produces a toast, and an ordinary denial ends silently.
                    if (report.isAnyPermissionPermanentlyDenied) {
                        Toast.makeText(this@MainActivity.applicationContext, "Not permission!", Toast.LENGTH_SHORT)
                            .show()
                    }

                }
            }).withErrorListener(object : PermissionRequestErrorListener{
                override fun onError(error: DexterError?) {
                    Toast.makeText(this@MainActivity.applicationContext, "Error occurred! ", Toast.LENGTH_SHORT)
                        .show()
                }
            }).onSameThread()
            .check()
    }

    /**
     * Fills the shared sheet with this app's name, size and icon, then replaces every action
     * listener with one bound to this app. Each lookup may return null, and a missing view simply
     * skips its part. Every action closes the sheet after it runs, except uninstall, which closes
     * it only when the uninstall screen starts.
     */
    private fun showAppSheet(app: ApplicationPackage?) {
        if (app == null) return
        val icon = bottomSheetDialog.findViewById<ImageView>(R.id.icon)
        val appSize = bottomSheetDialog.findViewById<TextView>(R.id.tvSize)
        val appName = bottomSheetDialog.findViewById<TextView>(R.id.tvAppName)
        val btnMore = bottomSheetDialog.findViewById<View>(R.id.btnMore)
        val tvShareApk = bottomSheetDialog.findViewById<View>(R.id.tvShareApk)
        val tvShareLink = bottomSheetDialog.findViewById<View>(R.id.tvShareLink)
        val tvExtractor = bottomSheetDialog.findViewById<View>(R.id.tvExtractor)
        val tvCopyLink = bottomSheetDialog.findViewById<View>(R.id.tvCopyLink)
        val tvMarket = bottomSheetDialog.findViewById<View>(R.id.tvMarket)
        val tvUninstall = bottomSheetDialog.findViewById<TextView>(R.id.tvUninstall)
        val tvLaunchApp = bottomSheetDialog.findViewById<View>(R.id.tvLaunchApp)

        appName?.text = app.appName
        appSize?.text = formatSize(app.size)
        icon?.setImageDrawable(app.icon)

        // Uninstall is disabled for system apps and for this app itself.
        tvUninstall?.isEnabled = app.flags and ApplicationInfo.FLAG_SYSTEM != ApplicationInfo.FLAG_SYSTEM && app.packageName != packageName

        // A disabled uninstall row gets a fixed grey text color. Otherwise it copies the default
        // color of the app-name text. Resetting the color matters because the reused sheet would
        // otherwise keep the grey from an earlier system app.
        if (tvUninstall != null && !tvUninstall.isEnabled) {
            tvUninstall.setTextColor(Color.parseColor("#999999"))
        } else {
            appName?.textColors?.let {
                tvUninstall?.setTextColor(it.defaultColor)
            }
        }

        tvShareApk?.setOnClickListener {
            // From API 23, storage permission is granted at runtime, so the request goes through
            // Dexter. Earlier versions extract directly. The sheet is dismissed right away, before
            // any permission answer arrives.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                extractWithPermission(app, true)
            } else extractApk(app, true)
            bottomSheetDialog.dismiss()
        }

        tvExtractor?.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                extractWithPermission(app, false)
            } else extractApk(app, false)
            bottomSheetDialog.dismiss()
        }

        tvMarket?.setOnClickListener {
            val marketIntent: Intent
            try {
                // The URI is StoreUtils' marketUriPrefix followed by the package name. If no
                // activity can handle it, the exception message is shown instead.
                marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse(storeUtils.marketUriPrefix + app.packageName))
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(marketIntent)
            } catch (e1: ActivityNotFoundException) {
                Toast.makeText(applicationContext, e1.localizedMessage, Toast.LENGTH_LONG).show()
            }
            bottomSheetDialog.dismiss()
        }

        tvLaunchApp?.setOnClickListener {
            try {
                // getLaunchIntentForPackage returns null for a package with no launcher activity.
                // In that case nothing starts and the sheet just closes.
                val launchIntent = packageManager.getLaunchIntentForPackage(app.packageName)
                if (null != launchIntent) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(launchIntent)
                }
            } catch (e1: ActivityNotFoundException) {
                Toast.makeText(applicationContext, e1.localizedMessage, Toast.LENGTH_LONG).show()
            }
            bottomSheetDialog.dismiss()
        }

        btnMore?.setOnClickListener {
            openAppSettings(app.packageName)
            bottomSheetDialog.dismiss()
        }

        tvCopyLink?.setOnClickListener {
            // The link is StoreUtils' storeLinkPrefix followed by the package name. The clip is
            // given an empty label.
            val link: CharSequence = storeUtils.storeLinkPrefix + app.packageName
            clipData = ClipData.newPlainText("", link)
            clipboardManager.setPrimaryClip(clipData)
            Toast.makeText(bottomSheetDialog.context, getString(R.string.txt_copy_link_toast), Toast.LENGTH_SHORT)
                .show()
            bottomSheetDialog.dismiss()
        }

        tvShareLink?.setOnClickListener {
            try {
                val link: CharSequence = storeUtils.storeLinkPrefix + app.packageName
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT, link)
                sendIntent.type = "text/plain"
                // Unlike the APK share, this ACTION_SEND is started without createChooser.
                startActivity(sendIntent)
            } catch (e1: ActivityNotFoundException) {
                Toast.makeText(applicationContext, e1.localizedMessage, Toast.LENGTH_LONG).show()
            }
            bottomSheetDialog.dismiss()
        }

        tvUninstall?.setOnClickListener {
            try {
                val uninstallIntent = Intent(Intent.ACTION_DELETE)
                uninstallIntent.data = Uri.parse("package:" + app.packageName)
                uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
                // EXTRA_RETURN_RESULT asks the uninstaller to report back. Request code 10009 is
                // the value onActivityResult checks before removing the app.
                startActivityForResult(uninstallIntent, 10009)
                // This is stored for onActivityResult, which runs only after the uninstall screen
                // finishes.
                selectedApp = app
                bottomSheetDialog.dismiss()
            } catch (e: Exception) {
                Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }

        bottomSheetDialog.show()
    }

    /**
     * Opens the system details screen for the given package. A null package does nothing, and a
     * missing settings activity only shows a toast.
     */
    private fun openAppSettings(packageName: String?) {
        if (packageName == null) return
        val intent: Intent
        try {
            intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse("package:$packageName")
            this@MainActivity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Turns the chip states into filterMode and rebuilds filterList from list, keeping list's
     * order. Unchecking both chips re-checks the user chip, which fires that chip's listener and
     * runs applyFilter again inside this call. That inner call builds the user list, and this
     * outer call then rebuilds the same list. For example, unchecking the system chip while the
     * user chip is already off ends with user apps shown and filterMode 0.
     */
    private fun applyFilter() {
        val chipUser = this@MainActivity.findViewById<Chip>(R.id.chipUserApp)
        val chipSystem = this@MainActivity.findViewById<Chip>(R.id.chipSystemApp)

        if (chipUser.isChecked && chipSystem.isChecked) {
            filterMode = -1
        } else if (chipUser.isChecked) {
            filterMode = 0
        } else if (chipSystem.isChecked) {
            filterMode = 1
        } else {
            chipUser.isChecked = true
            filterMode = 0
        }
        filterList.clear()
        when (filterMode) {
            0 -> {
                run {
                    // only user app: 0
                    for (app in list) {
                        // An app is treated as a user app when FLAG_SYSTEM is clear in its flags.
                        if (app.flags and ApplicationInfo.FLAG_SYSTEM == 0) filterList.add(app)
                    }
                    Log.d(TAG, "fullList.size " + filterList.size)
                }
            }
            1 -> {
                run {
                    // only system app: 1
                    for (app in list) {
                        if (app.flags and ApplicationInfo.FLAG_SYSTEM == ApplicationInfo.FLAG_SYSTEM) {
                            filterList.add(app)
                        }
                    }
                    Log.d(TAG, "fullList.size " + filterList.size)
                }
            }
            else -> {
                filterList.addAll(list)
            }
        }

        Log.d(TAG, "mFilterListsize: " + filterList.size + ", showItemFlag: " + filterMode)
        // An expanded search box has its text cleared and submitted, so stale search text does not
        // stay applied to the new chip selection.
        searchView?.let {
            if (!it.isIconified) {
                it.setQuery("", true)
            }
        }
        // Only a full refresh is signalled, because every row may have changed.
        softwareAdapter.notifyDataSetChanged()
    }

    /**
     * Sorts list by the saved "sortPref" value: "size" puts the largest first, "date" puts the
     * newest install first, and any other value sorts by name. applyFilter then rebuilds
     * filterList from the newly ordered list so the rows follow the new order. Lists with fewer
     * than two apps are not sorted.
     */
    private fun sortList() {
        filterList.clear()
        when (prefs.getString("sortPref", "name")) {
            "size" -> {
                if (list.size > 1) {
                    list.sortWith(SizeSortComparator())
                }
            }
            "date" -> {
                if (list.size > 1) {
                    list.sortWith(DateSortComparator())
                }
            }
            else -> {
                // title
                if (list.size > 1) {
                    list.sortWith(NameSortComparator())
                }
            }
        }
        filterList.addAll(list)
        applyFilter()
    }

    /**
     * fullList is the unfiltered source that search runs over; onCreate passes filterList.
     * listener runs on every row tap before the sheet opens, and onCreate passes an empty one.
     */
    inner class SoftwareAdapter(val fullList: ArrayList<ApplicationPackage>, private val listener: (ApplicationPackage) -> Unit) :
        RecyclerView.Adapter<SoftwareAdapter.ViewHolder>(), Filterable, RecyclerViewFastScroller.BubbleTextProvider {

        /**
         * Holds the rows actually displayed. It starts as a copy of fullList. After any filter run
         * it becomes either fullList itself, for an empty query, or a new list of search matches.
         */
        private var filteredList: ArrayList<ApplicationPackage> = ArrayList()

        /**
         * Returns the first character of the app name at this position for the fast-scroller
         * bubble. An out-of-range position or an empty name ends up in the catch and returns "".
         */
        override fun getBubbleText(position: Int): String {
            var textToShowInBubble = ""
            try {
                textToShowInBubble = filteredList[position].appName[0].toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return textToShowInBubble
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(app: ApplicationPackage, position: Int, listener: (ApplicationPackage) -> Unit){
                // The listener is reset on every bind, so a recycled row view always opens the app
                // it currently shows.
                itemView.setOnClickListener {
                    listener(app)
                    showAppSheet(app)
                }
                val name = itemView.findViewById<TextView>(R.id.tvAppName)
                name.text = app.appName
                val packageName = itemView.findViewById<TextView>(R.id.tvPackageName)
                packageName.text = app.packageName
                val imageView = itemView.findViewById<ImageView>(R.id.ivIcon)
                imageView.setImageDrawable(app.icon)
                val version = itemView.findViewById<TextView>(R.id.tvVersion)
                // Joins the version string resource, filled with versionName, and the install
                // date, separated by " - ".
                version.text = "${getString(R.string.c_txt_version, app.versionName)} - ${formatDate(app.firstInstallTime)}"
                val size = itemView.findViewById<TextView>(R.id.tvSize)
                size.text = formatSize(app.size)

            }

        }

        override fun getItemCount(): Int {
            return filteredList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(filteredList[position], position, listener)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_layout, parent, false)
            return ViewHolder(view)
        }

        init {
            this.filteredList.addAll(this.fullList)
        }

        /**
         * A new Filter object is built on each call. The results from performFiltering are applied
         * in publishResults.
         */
        override fun getFilter(): Filter {
            return object : Filter() {
                override fun performFiltering(charSequence: CharSequence): FilterResults {
                    val filterText = charSequence.toString()
                    val charString: String
                    charString = if (filterText.isEmpty()) {
                        "empty"
                    } else {
                        "filter"
                    }
                    // For empty text the result is fullList itself, not a copy, so later changes
                    // to filterList show up directly. Any other text builds a new list of apps
                    // whose name or package name contains the text. This runs on the filter's
                    // worker thread, so the adapter takes the result only in publishResults, on
                    // the main thread.
                    val results: ArrayList<ApplicationPackage> = when (charString) {
                        "filter" -> {
                            val searchList = ArrayList<ApplicationPackage>()
                            for (app in fullList) {
                                // The match ignores case and checks both fields. For example, the
                                // text "MAP" matches an app labelled "Google Maps" and also the
                                // package "com.example.maps".
                                if (app.appName.contains(filterText, true)
                                    || app.packageName.contains(filterText, true)
                                ) {
                                    searchList.add(app)
                                }
                            }
                            searchList
                        }
                        "empty" -> fullList
                        else -> throw IllegalStateException()
                    }
                    val filterResults: FilterResults = FilterResults()
                    filterResults.values = results
                    return filterResults
                }

                override fun publishResults(
                    charSequence: CharSequence,
                    filterResults: FilterResults
                ) {
                    // This swaps the displayed list without copying it, so an empty query leaves
                    // the adapter sharing filterList with the activity.
                    this@SoftwareAdapter.filteredList = filterResults.values as ArrayList<ApplicationPackage>
                    this@SoftwareAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * The scan builds its lists off the main thread, and onPostExecute hands them to list and
     * filterList. onPreExecute empties those first, so running the scan again does not add each
     * app twice.
     */
    inner class AppScanTask : AsyncTask<Void, Void, Void>() {
        /**
         * Reads the activity's package manager when the task is constructed.
         */
        private var packageManager: PackageManager = this@MainActivity.packageManager
        private var userCount = 0
        private var systemCount = 0
        private val scannedList = ArrayList<ApplicationPackage>()
        private val scannedFilterList = ArrayList<ApplicationPackage>()
        /**
         * Builds an ApplicationPackage for every installed app. The size is the length of the
         * single file at publicSourceDir. FLAG_SYSTEM decides whether the user count or the system
         * count goes up. Nothing here touches views or the activity's lists, because this runs off
         * the main thread.
         */
        override fun doInBackground(vararg parameters: Void?): Void? {
            val apps = packageManager.getInstalledApplications(0)
            for (app in apps) {
                val appPackage = ApplicationPackage()
                appPackage.appName = app.loadLabel(packageManager).toString()
                appPackage.packageName = app.packageName
                appPackage.sourceDir = app.sourceDir
                appPackage.icon = app.loadIcon(packageManager)
                appPackage.flags = app.flags
                appPackage.size = File(packageManager.getApplicationInfo(app.packageName, 0).publicSourceDir).length()
                appPackage.versionName = packageManager.getPackageInfo(app.packageName, 0).versionName
                val pInfo: PackageInfo? = this@MainActivity.packageManager.getPackageInfo(appPackage.packageName, 0)
                if (pInfo != null) {
                    appPackage.firstInstallTime = pInfo.firstInstallTime
                }
                scannedList.add(appPackage)
                when (app.flags and ApplicationInfo.FLAG_SYSTEM) {
                    0 -> {
                        ++userCount
                    }
                    else -> {
                        ++systemCount
                    }
                }
            }

            // Uses the same preference key and orderings as sortList, so a fresh scan and a later
            // re-sort agree.
            when (prefs.getString("sortPref", "name")) {
                "size" -> {
                    if(scannedList.size > 1) {
                        scannedList.sortWith(SizeDescComparator())
                    }
                }
                "date" -> {
                    if(scannedList.size > 1) {
                        scannedList.sortWith(DateDescComparator())
                    }
                }
                else -> {
                    // title
                    if(scannedList.size > 1) {
                        scannedList.sortWith(NameAscComparator())
                    }
                }
            }

            // init filter list
            for (appPackage in scannedList) {
                if (appPackage.flags and ApplicationInfo.FLAG_SYSTEM == 0) scannedFilterList.add(appPackage)
            }
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()

            if (list.size != 0) {
                list.clear()
            }
            if (filterList.size != 0) {
                filterList.clear()
            }
            // An empty query makes performFiltering return fullList itself, so the adapter's
            // displayed list becomes filterList. The items that onPostExecute adds to filterList
            // then show up when it calls notifyDataSetChanged.
            softwareAdapter.filter.filter("")
            // The progress overlay stays visible until onPostExecute hides it.
            val progressBar: RelativeLayout = this@MainActivity.findViewById(R.id.progressBar)
            progressBar.visibility = View.VISIBLE
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            val progressBar: RelativeLayout = this@MainActivity.findViewById(R.id.progressBar)
            progressBar.visibility = View.GONE
            // Adds into the existing list objects instead of replacing them, so the adapter, which
            // holds filterList, sees the new items on the next refresh.
            list.addAll(scannedList)
            filterList.addAll(scannedFilterList)
            softwareAdapter.notifyDataSetChanged()
            val chipUser = this@MainActivity.findViewById<Chip>(R.id.chipUserApp)
            // The chip labels show how many user apps and system apps the scan counted.
            chipUser.text = getString(R.string.txt_user_app, userCount.toString())
            val chipSystem = this@MainActivity.findViewById<Chip>(R.id.chipSystemApp)
            chipSystem.text = getString(R.string.txt_system_app, systemCount.toString())
            val groupChipsPanel = this@MainActivity.findViewById<HorizontalScrollView>(R.id.groupChipsPanel)
            groupChipsPanel.visibility = View.VISIBLE
        }

        /**
         * Compares the raw appName strings, which is case-sensitive, so "Zoom" sorts before
         * "apple".
         */
        private inner class NameAscComparator<T> : Comparator<T> {
            override fun compare(t1: T, t2: T): Int {
                return compareValues(
                    (t1 as ApplicationPackage).appName,
                    (t2 as ApplicationPackage).appName
                )
            }
        }

        private inner class SizeDescComparator<T> : Comparator<T> {
            override fun compare(t1: T, t2: T): Int {
                // The arguments are swapped to put the larger size first. For sizes of 5 MB and 2
                // MB, compareValues(2 MB, 5 MB) is negative, so the 5 MB app comes first.
                return compareValues((t2 as ApplicationPackage).size, (t1 as ApplicationPackage).size)
            }
        }

        private inner class DateDescComparator<T> : Comparator<T> {
            override fun compare(t1: T, t2: T): Int {
                // The arguments are swapped so the later firstInstallTime, meaning the most recent
                // install, comes first.
                return compareValues((t2 as ApplicationPackage).firstInstallTime, (t1 as ApplicationPackage).firstInstallTime)
            }
        }
    }

    // sort
    private class NameSortComparator<T> : Comparator<T> {
        /**
         * Used by sortList on the main thread. It orders by name with the same case-sensitive rule
         * as the scan's NameAscComparator.
         */
        override fun compare(t1: T, t2: T): Int {
            return compareValues(
                (t1 as ApplicationPackage).appName,
                (t2 as ApplicationPackage).appName
            )
        }
    }

    private class SizeSortComparator<T> : Comparator<T> {
        override fun compare(t1: T, t2: T): Int {
            // Swapping t2 and t1 gives a largest-first order, matching SizeDescComparator.
            return compareValues(
                (t2 as ApplicationPackage).size,
                (t1 as ApplicationPackage).size
            )
        }
    }

    private class DateSortComparator<T> : Comparator<T> {
        /**
         * Swapping t2 and t1 gives a newest-install-first order, matching DateDescComparator.
         */
        override fun compare(t1: T, t2: T): Int {
            return compareValues(
                (t2 as ApplicationPackage).firstInstallTime,
                (t1 as ApplicationPackage).firstInstallTime
            )
        }
    }


    override fun onQueryTextChange(s: String?): Boolean {
        // Every keystroke starts a new filter pass over the adapter's fullList. Returning true
        // marks the change as handled.
        softwareAdapter.filter.filter(s)
        return true
    }

    override fun onQueryTextSubmit(s: String?): Boolean {
        // Returning false lets the SearchView run its own submit handling, since filtering already
        // happened as the text changed.
        return false
    }

    private fun setupBottomSheet() {
        // Built once with the sheet layout. showAppSheet finds its views by id on every opening.
        bottomSheetDialog = com.google.android.material.bottomsheet.BottomSheetDialog(this@MainActivity)
        bottomSheetDialog.setContentView(R.layout.bottomsheet_layout)
        bottomSheetDialog.setCanceledOnTouchOutside(true)
    }

    /**
     * Both buttons close the dialog and then call super.onBackPressed. That skips this activity's
     * own override, so the dialog is not shown again and the normal back action proceeds. Exit
     * stores the do-not-ask flag only when the checkbox is ticked, while Rate always stores it.
     */
    private fun showRateDialog() {
        val d = Dialog(this@MainActivity, R.style.RateDialog)
        // Set no title for the dialog
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // popup_rate.xml will be our layout
        d.setContentView(R.layout.popup_rate)
        // Touching outside the dialog does not close it, so leaving goes through one of its
        // buttons.
        d.setCanceledOnTouchOutside(false)
        val exit = d.findViewById<Button>(R.id.btn_exit)
        val rate = d.findViewById<Button>(R.id.btn_rate)
        val dontAsk = d.findViewById<CheckBox>(R.id.cbDontAsk)


        exit.setOnClickListener {
            if (dontAsk.isChecked) {
                prefs.edit().putBoolean(AppConfig.keyShowRateDialog, false).apply()
            }
            d.dismiss()
            super.onBackPressed()
        }

        rate.setOnClickListener {
            storeUtils.rateApp()
            prefs.edit().putBoolean(AppConfig.keyShowRateDialog, false).apply()
            d.dismiss()
            super.onBackPressed()
        }
        d.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an uninstall that reports RESULT_OK removes the entry. A cancelled uninstall leaves
        // both lists and selectedApp as they were.
        if (requestCode == 10009) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Complete Remove App")
                try {
                    val app = selectedApp ?: return
                    // The stored object is removed from both list and filterList, so the entry
                    // does not return when the chips change.
                    list.remove(app)
                    filterList.remove(app)
                    selectedApp = null
                    softwareAdapter.notifyDataSetChanged()
                } catch (ignored: Exception) {} }
        } else if (requestCode == AppConfig.requestCodeSettings) {
            try {
                // Returning from settings recreates the activity, which runs onCreate again and
                // starts a fresh scan.
                recreate()
            } catch (ignored: Exception) { } }
    }

    override fun onBackPressed() {
        // The preference defaults to true, so the rate dialog appears on every back press until
        // one of its buttons turns the flag off.
        val rateDialog = prefs.getBoolean(AppConfig.keyShowRateDialog, true)
        if (rateDialog) {
            showRateDialog()
        } else{
            super.onBackPressed()
        }
    }

    /**
     * The order matters. prefs, the two lists and the adapter must exist before
     * scanTask.execute(), because onPreExecute runs immediately on this thread and uses them.
     * setContentView must come first, because the task looks up the progress view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        storeUtils = StoreUtils(this, true)
        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        list = ArrayList()
        filterList = ArrayList()
        // The adapter receives the same filterList object, so later in-place changes to filterList
        // reach the displayed rows.
        softwareAdapter = SoftwareAdapter(filterList) { }

        val rvApk = findViewById<RecyclerView>(R.id.rvApk)
        rvApk.setHasFixedSize(true)
        rvApk.layoutManager = LinearLayoutManager(applicationContext)

        val fastScroller = findViewById<RecyclerViewFastScroller>(R.id.fastScroller)
        fastScroller.setRecyclerView(rvApk)
        fastScroller.setupViews(R.layout.recycler_view_fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle)
        rvApk.adapter = softwareAdapter

        scanTask = AppScanTask()
        scanTask.execute()

        val chipSystem = findViewById<Chip>(R.id.chipSystemApp)
        // Any check change on either chip reruns applyFilter, including the automatic re-check
        // that applyFilter itself performs.
        chipSystem.setOnCheckedChangeListener { _, _ -> applyFilter() }

        val chipUser = findViewById<Chip>(R.id.chipUserApp)
        chipUser.setOnCheckedChangeListener { _, _ -> applyFilter() }

        setupBottomSheet()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)
        val item = menu.findItem(R.id.action_search)
        // COLLAPSE_ACTION_VIEW lets the search field expand from its icon and collapse back.
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        // Kept so that applyFilter can clear the search text.
        searchView = item.actionView as SearchView
        searchView?.setQueryHint(getString(R.string.txt_keyword))
        searchView?.setOnQueryTextListener(this)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_sort -> {
                val entryValues = resources.getStringArray(R.array.sortListArray)
                val entries = resources.getStringArray(R.array.sortEntryArray)
                val builder = androidx.appcompat.app.AlertDialog.Builder(this@MainActivity)
                val prefSort = prefs.getString("sortPref", "name")
                builder.setIcon(R.drawable.ic_menu_sort)
                builder.setTitle(this@MainActivity.getString(R.string.pref_sort_title))
                // The choices shown are the sortListArray strings. The preselected index is the
                // position of the saved value in sortEntryArray, and -1 selects nothing. A tap
                // saves the sortEntryArray string at the tapped index and re-sorts right away
                // through sortList.
                builder.setSingleChoiceItems(
                    entryValues, entries.indexOf(
                        prefSort
                    )
                ) { dialog: DialogInterface, which: Int ->
                    prefs.edit().putString("sortPref", entries[which]).apply()
                    sortList()
                    dialog.dismiss()
                }
                builder.setCancelable(true)
                builder.setNegativeButton(this@MainActivity.getString(android.R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                val alert = builder.create()
                // The dialog is shown only while the activity is not finishing, because showing it
                // on a finishing activity would fail.
                if (!this@MainActivity.isFinishing) {
                    alert.show()
                }
                true
            }
            R.id.action_rate -> {
                run {
                    storeUtils.rateApp()
                    return true
                }
            }
            R.id.action_shop -> {
                run {
                    storeUtils.openShop()
                    return true
                }
            }
            R.id.action_share -> {
                run {
                    try {
                        // Shares the store link for this app's own package.
                        val shareBody = "http://play.google.com/store/apps/details?id=$packageName"
                        val sendIntent: Intent = Intent()
                        sendIntent.setAction(Intent.ACTION_SEND)
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, this@MainActivity.getString(R.string.app_name))
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                        sendIntent.setType("text/plain")
                        startActivity(sendIntent)
                    } catch (ignored: Exception) { }
                    return true
                }
            }
            R.id.action_settings -> {
                run {
                    val intent = Intent(this, SettingsActivity::class.java)
                    // The result returns to onActivityResult under requestCodeSettings, which
                    // recreates the activity.
                    startActivityForResult(intent, AppConfig.requestCodeSettings)
                    return true
                }
            }
            else -> {
                run {
                    return super.onOptionsItemSelected(item)
                }
            }
        }
    }
}
