/*
 * Builds the long snackbars that report whether an image was saved; only the saved one gets an
 * Open action, which hands the uri to whatever app views PNG images.
 */
package ru.pelmerix.latexformularedactor.views

import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.android.material.snackbar.Snackbar
import ru.pelmerix.latexformularedactor.R

object SnackbarGenerator {

    /**
     * Says the image was saved. Its action opens the image at uri.
     */
    fun getSaveImage(view: View, uri: Uri?): Snackbar {
        return Snackbar.make(view, R.string.image_saved, Snackbar.LENGTH_LONG)
            .setAction(R.string.open) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(uri, "image/png")
                // Lets the opened app read the uri, which a content uri from this app needs.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                view.context.startActivity(intent)
            }
    }

    fun getNotSaveImage(view: View): Snackbar {
        return Snackbar.make(view, R.string.image_not_saved, Snackbar.LENGTH_LONG)
    }
}
