package com.garbevan.ultimate

import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * On a device Retrofit runs callbacks on the main thread (its Android platform); the JVM platform
 * runs them on OkHttp's threads. This gives the test JVM the device's behaviour; it applies to every
 * test and the start run through src/test/resources/robolectric.properties.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
class AndroidRetrofitCallbacks {
    @Implementation
    protected fun defaultCallbackExecutor(): Executor = Executor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
}
