package bo.cotel.sipwisemobile.database

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PhoneBookInstaller(
    private val context: Context
) {

    companion object {
        private const val DATABASE_NAME = "guia.db"
    }

    // Copies the bundled database from assets on first run.
    @Throws(IOException::class)
    fun installIfNeeded() {
        val destination = File(
            context.filesDir,
            DATABASE_NAME
        )

        // An existing file is never replaced, so a changed bundled asset is not copied over an
        // installed one.
        if (destination.exists()) {
            return
        }

        // The asset name doubles as the destination file name. The copy is written beside it and
        // renamed when complete, so an interrupted copy never counts as installed.
        val partial = File(context.filesDir, "$DATABASE_NAME.part")
        context.assets.open(DATABASE_NAME).use { input ->
            FileOutputStream(partial).use { output ->
                input.copyTo(output)
            }
        }
        partial.renameTo(destination)
    }
}
