package testutil

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Android creates the manifest's content providers as the process starts (WorkManager's
 * initializer among them); Robolectric makes a provider only when it is first queried, so the
 * program's start makes them here.
 */
@Suppress("UNCHECKED_CAST")
fun installManifestProviders() {
    val context = RuntimeEnvironment.getApplication()
    val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
    for (provider in info.providers.orEmpty()) {
        Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>, provider.authority)
    }
}
