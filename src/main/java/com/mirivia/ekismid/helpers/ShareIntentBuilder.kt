/*
 * Builds a share chooser whose entries are explicit intents, one per app, grouped by content kind.
 * The order is PDF, then images, then plain text. queryTargets turns each generic intent into
 * per-app intents. It records every package it uses in excludedPackages, so an app appears only
 * under the first kind it handles. Because that list is never cleared, a second
 * createChooserIntent on the same builder offers fewer apps. The with-methods set shared strings,
 * and an empty string leaves that extra out of every intent.
 */
package com.mirivia.ekismid.helpers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Parcelable

class ShareIntentBuilder(private val context: Context) {
    private var chooserTitle: String = ""
    private var subject: String = ""
    private var text: String = ""
    private val imageUris: ArrayList<Uri> = arrayListOf()
    private val pdfUris: ArrayList<Uri> = arrayListOf()
    private val intentMap: MutableMap<String, ComponentName?> = hashMapOf()
    private val orderedList: MutableList<String> = arrayListOf()
    private val excludedPackages: MutableList<String> = arrayListOf()
    
    private fun queryTargets(intent: Intent): List<Intent> {
        // The default-only query just checks that something can handle the intent; the targets
        // themselves come from the broader flag-0 query.
        val list = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        val targets = arrayListOf<Intent>()
        if (list.size > 0) {
            val synchronizer = context.packageManager.queryIntentActivities(intent, 0)
            for (resolveInfo in synchronizer) {
                val packageName = resolveInfo.activityInfo.packageName
                if (excludedPackages.contains(packageName)) {
                    continue
                }
                // Facebook is dropped only for plain-text shares; type is always set by the build
                // methods before this call.
                if (packageName.equals(FACEBOOK_PACKAGE, ignoreCase = true) && intent.type!!.equals("text/plain", ignoreCase = true)) {
                    continue
                }
                // Recording the package here keeps only its first matching activity and hides it
                // from later content kinds.
                excludedPackages.add(packageName)
                val targeted = Intent(intent)
                targeted.component = ComponentName(packageName, resolveInfo.activityInfo.name)
                targets.add(targeted)
            }
        }
        return targets
    }

    private fun buildImageIntents(): List<Intent> {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND_MULTIPLE
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
        intent.type = "image/*"
        if (subject.isNotEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (text.isNotEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, text)
        }
        return queryTargets(intent)
    }

    private fun buildPdfIntents(): List<Intent> {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND_MULTIPLE
        // The PDF intent carries both the PDF and the image URIs under the application/pdf type.
        val uris = ArrayList(pdfUris)
        uris.addAll(imageUris)
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        intent.type = "application/pdf"
        if (subject.isNotEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (text.isNotEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, text)
        }
        return queryTargets(intent)
    }

    private fun buildTextIntents(): List<Intent> {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        if (subject.isNotEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (text.isNotEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, text)
        }
        return queryTargets(intent)
    }

    fun createChooserIntent(): Intent? {
        val hasPdf = pdfUris.isNotEmpty()
        val hasImages = imageUris.isNotEmpty()
        var intents = arrayListOf<Intent>()

        if (hasPdf) {
            val pdfIntents = buildPdfIntents()
            intents.addAll(pdfIntents)
        }
        if (hasImages) {
            val imageIntents = buildImageIntents()
            intents.addAll(imageIntents)
        }

        // Text intents are always queried, so a chooser can exist even with no attachments.
        val textIntents = buildTextIntents()
        intents.addAll(textIntents)

        if (intents.isNotEmpty()) {
            // The first target becomes the chooser's main intent and the rest go in as initial
            // intents; three targets give one main and two extras, and no targets give null.
            val chooserIntent = Intent.createChooser(intents.removeAt(0), chooserTitle)
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray<Parcelable>())
            return chooserIntent
        } else {
            return null
        }
    }

    fun share() {
        // Any exception during building or launch is caught and ignored, so a failed share gives
        // the caller no signal.
        try {
            val chooserIntent = createChooserIntent()
            if (chooserIntent != null) {
                context.startActivity(chooserIntent)
            }
        }
        catch (exc: Exception) {

        }
    }

    fun withSubject(subject: String?): ShareIntentBuilder {
        // Null is stored as an empty string, which later omits the subject extra.
        this.subject = subject ?: ""
        return this
    }

    fun withText(text: String?): ShareIntentBuilder {
        this.text = text ?: ""
        return this
    }

    fun withChooserTitle(chooserTitle: String?): ShareIntentBuilder {
        this.chooserTitle = chooserTitle ?: ""
        return this
    }

    companion object {
        private const val FACEBOOK_PACKAGE = "com.facebook.katana"
    }
}
