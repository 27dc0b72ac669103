/*
 * Sends login, sync and logout requests for a phone number through the shared RetrofitClient.api
 * and returns the raw Retrofit Response, so callers check the status and body themselves. login
 * and sync build the same LoginRequest from the device ID, manufacturer, model, Android release
 * and app version. logout sends only the phone number and device ID. The class keeps no state
 * between calls.
 */
package bo.cotel.sipwisemobile.data.repository

import android.content.Context
import android.os.Build
import android.provider.Settings
import bo.cotel.sipwisemobile.data.api.ApiService
import bo.cotel.sipwisemobile.data.api.RetrofitClient
import bo.cotel.sipwisemobile.data.model.LoginRequest
import bo.cotel.sipwisemobile.data.model.LoginResponse
import bo.cotel.sipwisemobile.data.model.LogoutRequest
import bo.cotel.sipwisemobile.data.model.LogoutResponse
import retrofit2.Response

class LoginRepository {

    /**
     * Reads this app's own versionName; a null versionName or any exception from the lookup gives
     * an empty string, so a failed lookup never fails a login or sync.
     */
    private fun getAppVersion(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    suspend fun login(context: Context, telefono: String): Response<LoginResponse> {
        val api = RetrofitClient.api
        // The device_id field carries the value of Settings.Secure.ANDROID_ID.
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val fabricante = Build.MANUFACTURER
        val android = Build.VERSION.RELEASE
        val appVersion = getAppVersion(context)
        // The arguments are positional, so their order must follow LoginRequest's constructor.
        val request = LoginRequest(telefono, deviceId, fabricante, Build.MODEL, android, appVersion)
        return api.login(request)
    }

    /**
     * Builds exactly the same request as login and only posts it to api.sync, so a change to the
     * request fields must be made in both methods.
     */
    suspend fun sync(context: Context, telefono: String): Response<LoginResponse> {
        val api = RetrofitClient.api
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val fabricante = Build.MANUFACTURER
        val android = Build.VERSION.RELEASE
        val appVersion = getAppVersion(context)
        val request = LoginRequest(telefono, deviceId, fabricante, Build.MODEL, android, appVersion)
        return api.sync(request)
    }

    suspend fun logout(context: Context, telefono: String): Response<LogoutResponse> {
        val api = RetrofitClient.api
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // Named arguments here, unlike login and sync, because logout sends only these two fields.
        val request = LogoutRequest(telefono = telefono, device_id = deviceId)
        return api.logout(request)
    }
}
