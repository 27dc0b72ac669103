/*
 * Checks the server for a newer build, downloads its APK into the cache, opens the system
 * installer for it, and deletes cached APKs that are no longer newer than the installed build. A
 * caller chains the check, the download and the install, and the cleanup can run on its own. The
 * steps share only the cache "updates" directory and the "cotel-update-<versionCode>.apk" naming,
 * which the cleanup parses back into a version code. Failures come back as null or false instead
 * of being thrown.
 */
package bo.cotel.sipwisemobile.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import bo.cotel.sipwisemobile.data.api.RetrofitClient
import bo.cotel.sipwisemobile.data.model.AppVersionResponse
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SelfUpdateManager {

    /**
     * Returns the response only when the call succeeds, the body is marked available, a version
     * code is present and that code is newer than the installed one. Every other outcome returns
     * null, including an exception from the request or from the package lookup.
     */
    suspend fun buscarActualizacion(
        context: Context,
    ): AppVersionResponse? {
        return try {
            val response = RetrofitClient.api.getAppVersion()

            if (!response.isSuccessful) {
                return null
            }

            val datos = response.body() ?: return null

            if (!datos.available) {
                return null
            }

            val versionCodeServidor = datos.version_code ?: return null

            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                0,
            )

            // longVersionCode is only available from API 28. Older devices read the int
            // versionCode, widened to Long so both branches compare the same way.
            val versionCodeInstalada: Long =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toLong()
                }

            // The comparison is strict. A server code of 42 against an installed 42 returns null,
            // so the build already installed is not offered again.
            if (versionCodeServidor > versionCodeInstalada) {
                datos
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Runs on the IO dispatcher. Returns the finished APK, or null when the version code or URL is
     * missing, the request fails, or the written file is empty.
     */
    suspend fun descargarActualizacion(
        context: Context,
        actualizacion: AppVersionResponse,
    ): File? = withContext(Dispatchers.IO) {
        // This check runs before the try block, so a missing code returns null without creating
        // the directory.
        val versionCode = actualizacion.version_code ?: return@withContext null

        val directorioDescargas = File(
            context.cacheDir,
            "updates",
        )

        if (!directorioDescargas.exists()) {
            directorioDescargas.mkdirs()
        }

        // For version 42 the target is cotel-update-42.apk. Bytes go first into
        // cotel-update-42.apk.part, so an interrupted download does not leave a file under the
        // final name.
        val archivoFinal = File(
            directorioDescargas,
            "cotel-update-$versionCode.apk",
        )

        val archivoTemporal = File(
            directorioDescargas,
            "cotel-update-$versionCode.apk.part",
        )

        try {
            val downloadUrl = actualizacion.download_url
                ?: return@withContext null

            if (downloadUrl.isBlank()) {
                return@withContext null
            }

            // A non-empty file from an earlier call is returned without a network request. Only
            // its length is checked, not its contents.
            if (archivoFinal.exists() && archivoFinal.length() > 0L) {
                Log.i("APP_UPDATE", "APK ya descargada. Se reutilizará: ${archivoFinal.name}")
                return@withContext archivoFinal
            }

            // A leftover .part file comes from an interrupted earlier run, so it is removed before
            // streaming starts again.
            if (archivoTemporal.exists()) {
                archivoTemporal.delete()
            }

            // Remove leftovers from other update versions
            directorioDescargas
                .listFiles()
                ?.filter {
                    // Both names for the current version are kept. For version 42,
                    // cotel-update-41.apk and cotel-update-41.apk.part are deleted.
                    it.isFile &&
                        it.name.startsWith("cotel-update-") &&
                        it.name != archivoFinal.name &&
                        it.name != archivoTemporal.name
                }
                ?.forEach {
                    it.delete()
                }

            val response = RetrofitClient.api.downloadAppUpdate(
                downloadUrl,
            )

            if (!response.isSuccessful) {
                archivoTemporal.delete()
                return@withContext null
            }

            val body = response.body()

            if (body == null) {
                archivoTemporal.delete()
                return@withContext null
            }

            // use closes both streams even when copyTo throws. The catch block then deletes the
            // partial .part file.
            body.byteStream().use { input ->
                FileOutputStream(archivoTemporal).use { output ->
                    input.copyTo(output)
                    output.flush()
                }
            }

            if (!archivoTemporal.exists() || archivoTemporal.length() <= 0L) {
                archivoTemporal.delete()
                return@withContext null
            }

            // A final file can only exist here if it is empty, because a non-empty one returned
            // earlier. It is deleted so the rename has a free target.
            if (archivoFinal.exists()) {
                archivoFinal.delete()
            }

            val renombrado = archivoTemporal.renameTo(
                archivoFinal,
            )

            // If the rename fails, the bytes are copied to the final name and the temporary file
            // is removed, so the result ends up under the same name either way.
            if (!renombrado) {
                archivoTemporal.copyTo(
                    archivoFinal,
                    overwrite = true,
                )

                archivoTemporal.delete()
            }

            // This re-checks the result after a rename or copy, so an empty file is not returned
            // as a valid APK.
            if (!archivoFinal.exists() || archivoFinal.length() <= 0L) {
                archivoFinal.delete()
                return@withContext null
            }

            Log.i("APP_UPDATE", "APK descargada completamente: ${archivoFinal.name}")

            archivoFinal
        } catch (exception: Exception) {
            archivoTemporal.delete()
            Log.e("APP_UPDATE", "Error descargando actualización: ${exception.message}", exception)
            null
        }
    }

    /**
     * Returns true once the installer screen has been started. Returns false when install
     * permission is still missing or starting the screen fails, so the caller has to call again
     * after the user grants permission.
     */
    fun instalarActualizacion(
        context: Context,
        apkFile: File,
    ): Boolean {
        return try {
            if (
                !context.packageManager.canRequestPackageInstalls()
            ) {
                // Opens the settings screen where the user can let this package install unknown
                // apps. Nothing is installed during this call.
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse(
                        "package:${context.packageName}",
                    ),
                )

                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK,
                )

                context.startActivity(intent)
                return false
            }

            // The authority must match a FileProvider registered as "<packageName>.fileprovider"
            // whose paths include this file. If not, getUriForFile throws and the method returns
            // false.
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile,
            )

            val intent = Intent(
                Intent.ACTION_VIEW,
            ).apply {
                setDataAndType(
                    apkUri,
                    "application/vnd.android.package-archive",
                )

                // The read grant lets the installer open the content URI. NEW_TASK allows starting
                // the screen from a context that is not an Activity.
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )

                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK,
                )
            }

            context.startActivity(intent)
            true
        } catch (exception: Exception) {
            Log.e("APP_UPDATE", "Error al abrir instalador: ${exception.message}", exception)

            false
        }
    }

    /**
     * Deletes cached APKs whose parsed version code is at or below the installed build. Errors are
     * only logged.
     */
    fun limpiarActualizacionesInstaladas(
        context: Context,
    ) {
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                0,
            )

            val versionCodeInstalada: Long =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toLong()
                }

            val directorioUpdates = File(
                context.cacheDir,
                "updates",
            )

            if (!directorioUpdates.exists()) {
                return
            }

            directorioUpdates
                .listFiles()
                ?.filter {
                    // Names ending in ".apk.part" do not end in ".apk", so temporary download
                    // files are never touched by this cleanup.
                    it.isFile &&
                        (it.name == "cotel-update.apk" || it.name.startsWith("cotel-update-") && it.name.endsWith(".apk"))
                }
                ?.forEach { apkFile ->
                    // Fixed-name APK from the older download scheme is always removed
                    if (apkFile.name == "cotel-update.apk") {
                        if (apkFile.delete()) {
                            Log.i("APP_UPDATE", "APK antigua eliminada: ${apkFile.name}")
                        }
                        return@forEach
                    }

                    // cotel-update-42.apk parses to 42. A name whose middle is not a number gives
                    // null, and that file is kept.
                    val versionCodeArchivo = apkFile.name
                        .removePrefix("cotel-update-")
                        .removeSuffix(".apk")
                        .toLongOrNull()

                    // With build 42 installed, the files for 41 and 42 are deleted, while the file
                    // for 43 stays for a later install.
                    if (versionCodeArchivo != null && versionCodeArchivo <= versionCodeInstalada) {
                        if (apkFile.delete()) {
                            Log.i("APP_UPDATE", "APK instalada eliminada: ${apkFile.name}")
                        }
                    }
                }
        } catch (exception: Exception) {
            Log.e("APP_UPDATE", "Error limpiando APK de actualización: ${exception.message}", exception)
        }
    }
}
