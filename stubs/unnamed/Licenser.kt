/*
 * Stand-in for the Licenser library, which no registry serves: a dialog with the given title that
 * lists each added library's name, link and licence, and the given positive button.
 */
package unnamed

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

enum class Licenses(val title: String) {
    APACHE2("Apache License 2.0"),
    MIT("MIT License")
}

class License(val name: String, val url: String, val license: Licenses)

class Licenser(context: Context) {
    private val builder = AlertDialog.Builder(context)
    private val licenses = ArrayList<License>()

    fun setTitle(title: String) {
        builder.setTitle(title)
    }

    fun addLicense(license: License) {
        licenses.add(license)
    }

    fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener) {
        builder.setPositiveButton(textId, listener)
    }

    fun show(): AlertDialog =
        builder.setMessage(licenses.joinToString("\n\n") { "${it.name}\n${it.url}\n${it.license.title}" }).show()
}
