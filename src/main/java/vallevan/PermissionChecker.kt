/*
 * Stateless helpers for looking up the widget manager, checking runtime permissions and URI
 * grants, and taking or releasing persisted URI grants through the content resolver.
 */
package vallevan

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.Build

/**
 * Permissions related utility functions.
 */
object PermissionChecker {
    @JvmStatic
    fun getAppWidgetManager(context: Context): AppWidgetManager {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppWidgetManager.getInstance(context)
        } else context.getSystemService(Context.APPWIDGET_SERVICE) as AppWidgetManager
    }

    /**
     * Checks whether this process has access to the android permission
     */
    @JvmStatic
    fun hasPermission(context: Context, name: String?): Boolean {
        // Below Marshmallow, permissions are granted at install time, so the result is true. From
        // Marshmallow on, a null name throws at name!!.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.checkSelfPermission(name!!) == PackageManager.PERMISSION_GRANTED
        } else
            true
    }

    @JvmStatic
    fun hasReadUriPermission(context: Context, uri: Uri?): Boolean {
        // The pid and uid are Binder's calling identity, which is the remote caller during an
        // incoming IPC and this process otherwise.
        return context.checkUriPermission(
            uri, Binder.getCallingPid(), Binder.getCallingUid(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        ) == PackageManager.PERMISSION_GRANTED
    }


    fun hasReadWriteUriPermission(context: Context, uri: Uri?): Boolean {
        // Returns true only when read and write are both granted.
        return context.checkUriPermission(
            uri, Binder.getCallingPid(), Binder.getCallingUid(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun releasePersistableUri(context: Context, uri: Uri) {
        // Both the read and write flags are released. A SecurityException, such as when no
        // persisted grant exists, is swallowed.
        try {
            context.contentResolver.releasePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (e: SecurityException) {
            // ignore
        }
    }

    fun takePersistableUri(context: Context, uri: Uri?) {
        // A null uri throws at uri!!, and unlike releasePersistableUri, any SecurityException from
        // the resolver propagates to the caller.
        context.contentResolver.takePersistableUriPermission(
            uri!!,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
    }
}
