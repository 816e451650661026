package com.mirivia.ekismid

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Robolectric, with the manifest's content providers created before the app, as Android does (Firebase, Facebook),
 * and each test on a new install: the in-memory Firebase stand-ins start empty and nothing is bought.
 * The outside servers' stand-ins (stubs/servers) start once per process on the settings' hosts and ports, where free.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        /** Read before any test sets its own server; the video URL defaults as in VideoUploader. */
        private var servers: Map<String, String?>? = mapOf(
            "servers.ExchangeRateServer" to System.getProperty("ekismid.exchange.url"),
            "servers.VideoServer" to System.getProperty("ekismid.video.url", "http://localhost:8080/videos"))
    }

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // in the sandbox, so that the video server writes into the app's Firestore stand-in
        servers?.forEach { (server, url) ->
            url?.let { sandbox.robolectricClassLoader.loadClass(server).getMethod("start", String::class.java).invoke(null, it) }
        }
        servers = null
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.java).invoke(environment, true)
        for (service in listOf("auth.FirebaseAuth", "database.FirebaseDatabase", "firestore.FirebaseFirestore")) {
            sandbox.robolectricClassLoader.loadClass("com.google.firebase.$service").getDeclaredField("instance")
                .apply { isAccessible = true }.set(null, null)
        }
        // FileProvider keeps the first install's files dirs in a static cache: each test has new ones.
        (sandbox.robolectricClassLoader.loadClass("androidx.core.content.FileProvider").getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        sandbox.robolectricClassLoader.loadClass("com.android.billingclient.api.BillingClient").getDeclaredField("owned")
            .apply { isAccessible = true }.let { (it.get(null) as MutableList<*>).clear() }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
