/*
 * Tests MainActivity through its views. Each test starts from Device.startMain's installed apps
 * plus this app itself. It then works the chips, search, sort dialog, fast scroller, each row's
 * bottom sheet, the toolbar menu and the back-button rate dialog. The checks look at started
 * intents, toasts, the clipboard, extracted files and preferences. The helpers read only the rows
 * the RecyclerView has laid out. Permission requests go through Dexter's own activity, which
 * answerPermission builds and answers by hand.
 */
package com.evvivan.appsharing.apkextractor

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Environment
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.karumi.dexter.DexterActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import unnamed.AppConfig
import java.io.File

/**
 * The h1000dp qualifier gives a screen tall enough for every row of the short lists to be laid out
 * as a child, which shown() and tapSheetAction rely on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MainActivityTest {
    private lateinit var activity: MainActivity
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Each test gets a freshly scanned activity with the four base apps installed.
        activity = Device.startMain()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun shown(): List<String> {
        // Drains the looper first so pending filter results and layout reach the view before the
        // rows are read.
        Device.waitUntil { true }
        val rows = view<RecyclerView>(R.id.rvApk)
        // Reads the app name of each laid-out child in screen order. Items scrolled out of view
        // are not included.
        return (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvAppName).text.toString() }
    }

    private fun tapSheetAction(name: String, action: Int) {
        val rows = view<RecyclerView>(R.id.rvApk)
        // Clicking the row opens its bottom sheet. The name must be among the laid-out rows, or
        // indexOf gives −1 and there is no row to click.
        rows.getChildAt(shown().indexOf(name)).performClick()
        activity.bottomSheetDialog.findViewById<View>(action)!!.performClick()
    }

    private fun nextStarted(): Intent = shadowOf(activity).nextStartedActivity

    /** Android's part of a Dexter request: the permission screen, answered with the given result. */
    private fun answerPermission(granted: Boolean) {
        // Sets the permission state at the application level first, so the check inside
        // DexterActivity finds it.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        else shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The activity the sheet action just started is Dexter's. Building it from that intent
        // runs its request flow.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, nextStarted()).setup().get()
        // lastRequestedPermission is null when Dexter asked the system nothing, and then no result
        // is delivered.
        shadowOf(dexter).lastRequestedPermission?.let {
            dexter.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        // Drains the looper so Dexter's callback and the work it triggers run before the test
        // checks anything.
        Device.waitUntil { true }
    }

    @Test
    fun startListsUserAppsByNameWithChipCounts() {
        // This app appears as a user app, so there are four user rows and Camera is the only
        // system app. The chip labels carry those counts.
        assertEquals(listOf("APK Extractor", "Banking", "Maps", "notes"), shown())
        assertEquals("User apps (4)", view<Chip>(R.id.chipUserApp).text)
        assertEquals("System apps (1)", view<Chip>(R.id.chipSystemApp).text)
        val maps = view<RecyclerView>(R.id.rvApk).getChildAt(2)
        assertEquals("org.example.maps", maps.findViewById<TextView>(R.id.tvPackageName).text)
        assertTrue(maps.findViewById<TextView>(R.id.tvVersion).text.startsWith("Version 2.1 - "))
        // The 5 × 1024 × 1024-byte file shows as 5.0 Mb: the sizes step by 1024 and keep one
        // decimal.
        assertEquals("5.0 Mb", maps.findViewById<TextView>(R.id.tvSize).text)
    }

    @Test
    fun scanHandsItsListsToTheScreenOnlyOnTheMainThread() {
        val scans = ArrayList<Runnable>()
        // The scan's AsyncTask is captured instead of run, so the test can run it on a plain
        // thread of its own.
        ShadowPausedAsyncTask.overrideExecutor { scans.add(it) }
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // single() also checks that starting the activity queued exactly one scan.
        Thread(scans.single()).apply { start(); join() }
        // The background work has finished, but the list is still empty: its result has not yet
        // been delivered on the main thread.
        assertTrue(second.filterList.isEmpty())
        // Only after the looper delivers the result does the adapter hold the four user apps.
        Device.waitUntil { second.softwareAdapter.itemCount == 4 }
    }

    @Test
    fun formatSizeSteps() {
        // 512 / 1024 = 0.5 Kb; 1536 × 1024 bytes is 1.5 Mb; 2 shl 30 is 2 × 1024³, so 2.0 Gb.
        assertEquals("0.5 Kb", activity.formatSize(512))
        assertEquals("1.5 Mb", activity.formatSize(1536 * 1024))
        assertEquals("2.0 Gb", activity.formatSize(2L shl 30))
    }

    @Test
    fun chipsFilterAndUserIsCheckedAgainWhenBothAreOff() {
        // With both chips checked all five apps show, system and user together.
        view<Chip>(R.id.chipSystemApp).isChecked = true
        assertEquals(5, shown().size)
        view<Chip>(R.id.chipUserApp).isChecked = false
        assertEquals(listOf("Camera"), shown())
        // Unchecking the last checked chip would show nothing, so the activity checks user apps
        // again and the four user rows return.
        view<Chip>(R.id.chipSystemApp).isChecked = false
        assertTrue(view<Chip>(R.id.chipUserApp).isChecked)
        assertEquals(4, shown().size)
    }

    @Test
    fun searchMatchesNameOrPackageIgnoringCaseAndClearingShowsAll() {
        val item = view<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        // The search view exists only once the menu item is expanded.
        item.expandActionView()
        val search = item.actionView as SearchView
        // Android runs this step on the filter's worker thread (Robolectric's Filter runs it in
        // place): the shown list changes only when publishResults brings the result back.
        ReflectionHelpers.callInstanceMethod<Any>(activity.softwareAdapter.filter, "performFiltering", ClassParameter.from(CharSequence::class.java, "NOTES"))
        assertEquals(4, activity.softwareAdapter.itemCount)
        // With submit set to false the filter runs as the text changes. The upper-case query still
        // finds "notes" by name.
        search.setQuery("NOTES", false)
        Device.waitUntil { activity.softwareAdapter.itemCount == 1 }
        assertEquals(listOf("notes"), shown())
        // This query matches only the package com.bank.mobile, so it shows the package name is
        // searched too.
        search.setQuery("COM.BANK", false)
        Device.waitUntil { shown() == listOf("Banking") }
        // An empty query brings back all four user apps.
        search.setQuery("", false)
        Device.waitUntil { activity.softwareAdapter.itemCount == 4 }
    }

    /** Picks a sort choice; returns the choice the dialog showed checked. */
    private fun sortBy(index: Int): Int {
        shadowOf(activity).clickMenuItem(R.id.action_sort)
        // The sort dialog is a single-choice list. Its checked position is read before clicking,
        // so it reflects the saved choice.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val checked = list.checkedItemPosition
        list.performItemClick(null, index, 0)
        return checked
    }

    @Test
    fun sortDialogSavesTheChoiceAndKeepsTheChipFilter() {
        // The system chip is turned on first, so each sort must keep showing both kinds of app.
        view<Chip>(R.id.chipSystemApp).isChecked = true
        // Choice 1 saves "size": Maps (5 MiB) and Camera (3 MiB) come first, and notes (1536
        // bytes) comes last.
        sortBy(1)
        assertEquals("size", activity.prefs.getString("sortPref", null))
        assertEquals(listOf("Maps", "Camera"), shown().take(2))
        assertEquals(listOf("notes"), shown().takeLast(1))
        // The dialog now shows choice 1 checked. Choice 2 orders by install time, newest first:
        // Banking, Camera, Maps, notes.
        assertEquals(1, sortBy(2))
        assertEquals(listOf("Banking", "Camera", "Maps", "notes"), shown().take(4))
        // Choice 0 returns to name order with all five apps.
        sortBy(0)
        assertEquals(listOf("APK Extractor", "Banking", "Camera", "Maps", "notes"), shown())
    }

    @Test
    fun fastScrollerHandleScrollsTheListAndShowsTheBubbleText() {
        // These 30 extra apps give 34 user rows, so the list must scroll. startMain installs the
        // base apps again and builds a new activity that scans all 34.
        for (i in 1..30) Device.install("Zeta $i", "org.example.z$i", 10, 1)
        activity = Device.startMain()
        val scroller = view<View>(R.id.fastScroller)
        // The rightmost pixel column is at or beyond the handle's x, so ACTION_DOWN is taken
        // instead of passed to the list.
        val x = scroller.width - 1f
        // A touch at the bottom edge gives y / height = 1, which maps to the last position, 33.
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, scroller.height.toFloat(), 0))
        Device.waitUntil { true }
        // The bubble shows the adapter's text for position 33. The expected "n" means notes sorts
        // after every Zeta name.
        assertEquals("n", view<TextView>(R.id.fastscroller_bubble).text)
        val layout = view<RecyclerView>(R.id.rvApk).layoutManager as LinearLayoutManager
        assertEquals(33, layout.findLastVisibleItemPosition())
        // Lifting the finger clears the drag and hides the bubble.
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 0f, 0))
        assertEquals(View.INVISIBLE, view<View>(R.id.fastscroller_bubble).visibility)
    }

    @Test
    fun extractCopiesTheApkAfterThePermissionIsGranted() {
        // Extracting copies the app's sourceDir file to appName_packageName.apk in the folder
        // under external storage, once the permission is granted.
        tapSheetAction("Maps", R.id.tvExtractor)
        answerPermission(true)
        val dir = File(Environment.getExternalStorageDirectory(), AppConfig.folderPath)
        val copy = File(dir, "Maps_org.example.maps.apk")
        // The copy must match the APK written by Device.install byte for byte.
        assertArrayEquals(File(app.cacheDir, "org.example.maps.apk").readBytes(), copy.readBytes())
        assertEquals("Extracted to $dir", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun permanentlyDeniedPermissionToastsAndCopiesNothing() {
        tapSheetAction("Maps", R.id.tvExtractor)
        // A denied answer must end in a toast and leave no file behind.
        answerPermission(false)
        assertEquals("Not permission!", ShadowToast.getTextOfLatestToast())
        assertFalse(File(Environment.getExternalStorageDirectory(), AppConfig.folderPath + "/Maps_org.example.maps.apk").exists())
    }

    @Test
    fun shareApkSendsTheCopyThroughTheFileProvider() {
        // Sharing an APK goes through the same permission and extraction as the extract action,
        // then wraps an ACTION_SEND in a chooser.
        tapSheetAction("notes", R.id.tvShareApk)
        answerPermission(true)
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val file = File(Environment.getExternalStorageDirectory(), AppConfig.folderPath + "/notes_org.example.notes.apk")
        assertEquals(FileProvider.getUriForFile(app, "${app.packageName}.provider", file), send.getParcelableExtra(Intent.EXTRA_STREAM))
        // The subject has the form "name - package.apk".
        assertEquals("notes - org.example.notes.apk", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The share text ends with this app's own store link, not the shared app's.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=${app.packageName}"))
        assertTrue(file.exists())
    }

    @Test
    fun storeOpensTheAppsMarketPage() {
        tapSheetAction("Maps", R.id.tvMarket)
        val intent = nextStarted()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=org.example.maps", intent.dataString)
    }

    @Test
    fun launchStartsTheAppsLaunchIntent() {
        // A fake package has no launcher activity until one is registered. The started intent must
        // point at the activity registered here.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.maps")
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "org.example.maps"; name = "org.example.maps.Main" }
        })
        tapSheetAction("Maps", R.id.tvLaunchApp)
        assertEquals("org.example.maps.Main", nextStarted().component!!.className)
    }

    @Test
    fun moreOpensTheAppDetails() {
        tapSheetAction("Maps", R.id.btnMore)
        val intent = nextStarted()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // More opens the system's app-details screen for the chosen package.
        assertEquals("package:org.example.maps", intent.dataString)
    }

    @Test
    fun copyLinkPutsTheStoreLinkOnTheClipboard() {
        tapSheetAction("Maps", R.id.tvCopyLink)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("https://play.google.com/store/apps/details?id=org.example.maps", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareLinkSendsTheStoreLinkAsText() {
        tapSheetAction("Maps", R.id.tvShareLink)
        val intent = nextStarted()
        assertEquals(Intent.ACTION_SEND, intent.action)
        // Share link sends the same web link as plain text.
        assertEquals("https://play.google.com/store/apps/details?id=org.example.maps", intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun uninstallRemovesTheAppOnlyWhenTheUninstallerSucceeds() {
        tapSheetAction("Maps", R.id.tvUninstall)
        // Uninstall is started for a result, so the activity can tell whether the system
        // uninstaller succeeded.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_DELETE, request.intent.action)
        assertEquals("package:org.example.maps", request.intent.dataString)
        // A cancelled uninstall must leave Maps listed.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertTrue("Maps" in shown())
        // RESULT_OK removes Maps from the visible list.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertFalse("Maps" in shown())
        // After the chip change the list is filtered again from the full list, and Maps stays
        // gone, so it was removed from the full list as well.
        view<Chip>(R.id.chipSystemApp).isChecked = true
        assertFalse("Maps" in shown())
    }

    @Test
    fun uninstallIsDisabledForSystemAppsAndThisApp() {
        // The check reads the uninstall entry of the sheet that clicking the row opened. The entry
        // is disabled for this app itself and for the system app Camera, and enabled for Maps.
        tapSheetAction("APK Extractor", R.id.btnMore)
        assertFalse(activity.bottomSheetDialog.findViewById<View>(R.id.tvUninstall)!!.isEnabled)
        view<Chip>(R.id.chipSystemApp).isChecked = true
        tapSheetAction("Camera", R.id.btnMore)
        assertFalse(activity.bottomSheetDialog.findViewById<View>(R.id.tvUninstall)!!.isEnabled)
        tapSheetAction("Maps", R.id.btnMore)
        assertTrue(activity.bottomSheetDialog.findViewById<View>(R.id.tvUninstall)!!.isEnabled)
    }

    @Test
    fun menuRateShopAndShare() {
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        assertEquals("market://details?id=${app.packageName}", nextStarted().dataString)
        shadowOf(activity).clickMenuItem(R.id.action_shop)
        assertTrue(nextStarted().dataString!!.startsWith("market://search?q=pub:"))
        shadowOf(activity).clickMenuItem(R.id.action_share)
        val share = nextStarted()
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share text is the web store link for this app, built with http.
        assertEquals("http://play.google.com/store/apps/details?id=${app.packageName}", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun storeLinksWithoutAStoreAppToastInsteadOfCrashing() {
        // With activity checking on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent. That reaches StoreUtils' catch and its toast.
        shadowOf(app).checkActivities(true)
        shadowOf(activity).clickMenuItem(R.id.action_shop)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
    }

    @Test
    fun menuSettingsOpensSettingsAndRecreatesOnReturn() {
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, request.intent.component!!.className)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // Any return from settings, even RESULT_CANCELED, makes the activity recreate itself. The
        // old instance being destroyed is the sign of that.
        Device.waitUntil { activity.isDestroyed }
    }

    private fun rateDialogButton(id: Int, dontAsk: Boolean) {
        // Back opens the rate dialog while the preference still allows it. The don't-ask box is
        // set before a button is pressed.
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<CheckBox>(R.id.cbDontAsk).isChecked = dontAsk
        dialog.findViewById<Button>(id).performClick()
    }

    @Test
    fun backShowsTheRateDialogUntilDontAskIsTicked() {
        rateDialogButton(R.id.btn_exit, false)
        // Exit without don't-ask keeps the rate dialog enabled for the next back press.
        assertTrue(activity.prefs.getBoolean(AppConfig.keyShowRateDialog, true))
        rateDialogButton(R.id.btn_exit, true)
        assertFalse(activity.prefs.getBoolean(AppConfig.keyShowRateDialog, true))
        // Counting shown dialogs before and after the next back press proves it opened no new
        // dialog.
        val shown = ShadowDialog.getShownDialogs().size
        activity.onBackPressed()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        // Once don't-ask is saved, back finishes the activity directly.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rateOpensTheStoreAndStopsTheRateDialog() {
        // Rating opens the store and turns the dialog off even with don't-ask unticked.
        rateDialogButton(R.id.btn_rate, false)
        assertEquals("market://details?id=${app.packageName}", nextStarted().dataString)
        assertFalse(activity.prefs.getBoolean(AppConfig.keyShowRateDialog, true))
    }
}
