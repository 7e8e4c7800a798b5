/*
 * Stand-in (test sources only) for Cronet's engine, whose real one is native Android code that no
 * registry serves for the JVM. CronetProvider's own lookup loads a provider by the class name of
 * Cronet's Java fallback, so on the host `CronetEngine.Builder(context)` finds this one. Its engine,
 * com.belreno.stubs.cronet.StandInCronetEngine, carries each request out for real over
 * java.net.HttpURLConnection and trusts the JVM's default TLS trust store.
 */
package org.chromium.net.impl

import android.content.Context
import com.belreno.stubs.cronet.StandInCronetEngine
import org.chromium.net.ApiVersion
import org.chromium.net.CronetEngine
import org.chromium.net.CronetProvider

/** The Cronet provider found on the host: builds [StandInCronetEngine]s. */
class JavaCronetProvider(context: Context) : CronetProvider(context) {
    override fun createBuilder(): CronetEngine.Builder = CronetEngine.Builder(StandInCronetEngine.Builder())

    override fun getName(): String = PROVIDER_NAME_FALLBACK

    override fun getVersion(): String = ApiVersion.getCronetVersion()

    override fun isEnabled(): Boolean = true
}
