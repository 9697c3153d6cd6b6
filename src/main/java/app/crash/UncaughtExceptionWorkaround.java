/*
 * Supplies a coroutine exception handler that, only on Android API 26 and 27, passes the exception
 * to the platform's uncaught-exception pre-handler. It looks up the static method
 * Thread.getUncaughtExceptionPreHandler by reflection once and caches the outcome in a volatile
 * field. On other API levels, or when no handler is found, the exception is not forwarded.
 */
package app.crash;

import android.os.Build;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class UncaughtExceptionWorkaround extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    /**
     * Holds this object itself until the first lookup, then the found Method or null; the
     * self-reference marks the not-yet-looked-up state, so null can be cached as a real result.
     */
    private volatile Object _preHandler;

    public UncaughtExceptionWorkaround() {
        super(CoroutineExceptionHandler.Key);
        this._preHandler = this;
    }

    private final Method findPreHandler() {
        Object cached = this._preHandler;
        // Any value other than the sentinel, including a cached null, returns at once without
        // repeating the reflection.
        if (cached != this) {
            return (Method) cached;
        }
        Method method;
        try {
            Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
            // Only a method that is both public and static is kept, because it is later invoked
            // with a null receiver; otherwise null is cached.
            if (!Modifier.isPublic(declaredMethod.getModifiers()) || !Modifier.isStatic(declaredMethod.getModifiers())) {
                declaredMethod = null;
            }
            method = declaredMethod;
        } catch (Throwable unused) {
            method = null;
        }
        this._preHandler = method;
        return method;
    }

    @Override
    public void handleException(CoroutineContext coroutineContext, Throwable e) {
        int sdkInt = Build.VERSION.SDK_INT;
        // The range check admits exactly SDK 26 and 27, so on other levels the exception is
        // ignored by this handler.
        if (26 <= sdkInt && sdkInt < 28) {
            Method findPreHandler = findPreHandler();
            Object invoke;
            try {
                invoke = findPreHandler != null ? findPreHandler.invoke(null, new Object[0]) : null;
            } catch (IllegalAccessException | InvocationTargetException ex) {
                // Reflection failures while calling the pre-handler are rethrown unchecked, since
                // handleException cannot declare checked exceptions.
                throw new RuntimeException(ex);
            }
            // The invoked result is used only if it really is an UncaughtExceptionHandler; null or
            // any other type skips the call.
            Object handler = invoke instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) invoke : null;
            if (handler != null) {
                Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) handler;
                Thread currentThread = Thread.currentThread();
                // The exception is attributed to whatever thread the coroutine failed on.
                uncaughtExceptionHandler.uncaughtException(currentThread, e);
            }
        }
    }
}
