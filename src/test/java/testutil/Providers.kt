package testutil

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Android creates the manifest's content providers as the process starts (WorkManager's
 * initializer among them); Robolectric makes a provider only when it is first queried, so the
 * program's start makes them here.
 */
@Suppress("UNCHECKED_CAST")
fun installManifestProviders() {
    val context = RuntimeEnvironment.getApplication()
    // Android names the app's process after its package; Robolectric's application info names
    // none, and WorkManager runs work only in the process that is named the default one.
    context.applicationInfo.processName = Application.getProcessName()
    // and grants the network permissions at install, which WorkManager's network constraint needs
    shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
    markNetworkValidated(context)
    val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
    for (provider in info.providers.orEmpty()) {
        // with the manifest's provider info (a file provider must be unexported and grant uri permissions)
        Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
    }
}

/**
 * The device is online: its active network (Wi-Fi) is validated, as WorkManager's network
 * constraint asks from API 26 on.
 */
fun markNetworkValidated(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}
