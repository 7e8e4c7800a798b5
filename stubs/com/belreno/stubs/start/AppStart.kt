/*
 * The start (test sources only): runs the app in its host, Robolectric, as a phone would, with
 * the stand-in servers. Not a test: surefire runs it only when named (README, "Start the app"):
 *
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Dstart.steps='tap:⚡;type:Location=Cafe;tap:Start Test;wait:20;shot:running'
 *
 * It does the device's part and no more: a Wi-Fi network (SSID, gateway and DNS on loopback)
 * handed to the app's network callbacks (-Dstart.network=cellular: a metered cellular network
 * instead), permission answers (granted; -Dstart.permissions=denied refuses them), a location fix
 * and a geocoder answer, the main looper and clock running in real time, the launcher starting
 * WifiMonitorApp and MainActivity, and the system starting and stopping the services the app asks
 * for. -Dstart.internet=none leaves the stand-in servers off. The steps are a touchscreen and the
 * phone's radio: tap:TEXT taps the node with that text or description, swipe:TEXT swipes it to the
 * left, type:LABEL=VALUE types into the field showing LABEL, wait:N lets N seconds pass,
 * shot:NAME names the screenshot, back presses back, wifi:SSID moves the phone to another Wi-Fi
 * network, lost takes its network away. After every step the
 * whole screen is saved as target/start/shots/NN-STEP.png; at the end the app's files go to
 * target/start/files, the uploads the stand-in server stored are in target/start/uploads and the
 * app's log is target/start/log.txt.
 */
package com.belreno.stubs.start

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.wifi.WifiInfo
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.Toast
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.belreno.android.MainActivity
import com.belreno.stubs.servers.StubServers
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** The app on a stand-in phone, driven by the steps in `-Dstart.steps`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w393dp-h851dp-xhdpi", shadows = [ShadowNetworkLookup::class, ShadowGeocoderAnswer::class, ShadowRealtimeClock::class])
class AppStart {
    /** Compose's test APIs, for the steps; the app's own activity holds the screen. */
    @get:Rule val rule = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val out = File("target/start")
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val granted = System.getProperty("start.permissions") != "denied"
    // The phone's network, null while it has none.
    private var network: Network? = null
    private var joins = 0
    private lateinit var caps: NetworkCapabilities
    private lateinit var link: LinkProperties
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    private val served = HashSet<ConnectivityManager.NetworkCallback>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0
    private var answered: ShadowActivity.PermissionsRequest? = null
    private var clock = 0L
    private var due = 0L
    private var lastFix = 0L
    private var toast: Toast? = null

    /** Starts the stand-ins and the phone, launches the app, plays the steps, keeps what it wrote. */
    @Test
    fun start() {
        out.deleteRecursively()
        File(out, "shots").mkdirs()
        System.setProperty(StubServers.UPLOAD_DIR, File(out, "uploads").path)
        // Without the internet nothing beyond the phone answers; its gateway, this machine, still does.
        if (System.getProperty("start.internet") != "none") StubServers.start()
        ShadowLog.stream = PrintStream(File(out, "log.txt"))
        // The phone hands its networks to the app's callbacks itself (deliverNetwork, lose), once each.
        shadowOf(cm).setNetworkCallbacksEnabled(false)
        connect(if (System.getProperty("start.network") == "cellular") null else "Cafe Guest")
        // Installing grants the manifest's permissions but the runtime ones, which wait for the app to ask.
        val runtime = setOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        shadowOf(app).grantPermissions(*requested.filterNot(runtime::contains).toTypedArray())
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.FUSED_PROVIDER, true)
        // The device's provisioning: where captures are uploaded, and the token that allows it.
        app.getSharedPreferences("wm_settings", Context.MODE_PRIVATE).edit()
            .putString("WM_UPLOAD_URL", "https://${StubServers.UPLOAD_HOST}")
            .putString("WM_UPLOAD_TOKEN", StubServers.DEFAULT_UPLOAD_TOKEN)
            .commit()
        // Compose's clock follows the wall clock below, so the app's animations run as on a phone.
        rule.mainClock.autoAdvance = false
        // As the launcher does: the manifest's launcher activity, in the app's own process.
        scenario = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            .onActivity { activity = it }
        clock = System.nanoTime()
        due = SystemClock.uptimeMillis()
        val steps = System.getProperty("start.steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)
        try {
            passTime(2.0)
            shot("00-launch")
            steps.forEachIndexed { i, step -> play(step, "%02d-%s".format(i + 1, step.replace(Regex("[\\s:/]+"), "_"))) }
        } finally {
            app.filesDir.copyRecursively(File(out, "files"), overwrite = true)
        }
    }

    private fun play(step: String, name: String) {
        val arg = step.substringAfter(':', "")
        try {
            when (step.substringBefore(':')) {
                "tap" -> node(hasText(arg) or hasContentDescription(arg)).apply { runCatching { performScrollTo() } }.performClick()
                "swipe" -> node(hasText(arg) or hasContentDescription(arg)).performTouchInput { swipeLeft() }
                "type" -> field(arg.substringBefore('=')).performTextInput(arg.substringAfter('='))
                "wifi" -> {
                    lose()
                    connect(arg)
                }
                "lost" -> lose()
                "wait" -> passTime(arg.toDouble())
                "back" -> {
                    activity.onBackPressedDispatcher.onBackPressed()
                    // Back on the first screen closes the activity, as the system does.
                    if (activity.isFinishing) scenario.moveToState(Lifecycle.State.DESTROYED)
                }
                "shot" -> Unit
                else -> error("unknown step '$step'")
            }
            // Lets the screen settle (animations, navigation) before it is taken.
            passTime(1.0)
            shot(if (step.startsWith("shot:")) "${name.take(3)}$arg" else name)
        } catch (t: Throwable) {
            shot("$name-failed")
            throw t
        }
    }

    // The node a step means, once it is on screen (within 15 s); a dialog takes the touch first.
    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        val end = System.nanoTime() + 15_000_000_000
        while (true) {
            for (m in listOf(matcher and hasAnyAncestor(isDialog()), matcher)) {
                if (runCatching { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false)) return rule.onAllNodes(m).onFirst()
            }
            check(System.nanoTime() < end) { "nothing on screen matches $matcher" }
            tick()
        }
    }

    // The first text field at or below the text [label] (its label, or its placeholder while empty).
    private fun field(label: String): SemanticsNodeInteraction {
        val top = node(hasText(label)).fetchSemanticsNode().boundsInRoot.top
        val fields = rule.onAllNodes(hasSetTextAction())
        return fields[fields.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top >= top }]
    }

    private fun passTime(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) tick()
    }

    // One beat of the phone: time passes on the main looper and Compose's clock as it does on the
    // wall clock, and the device answers what the app has asked of it since the last beat.
    private fun tick() {
        Thread.sleep(10)
        val ms = (System.nanoTime() - clock) / 1_000_000
        clock += ms * 1_000_000
        due += ms
        rule.mainClock.advanceTimeBy(ms, ignoreFrameDuration = true)
        // Compose's frames move the looper's clock too; the looper makes up the rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(0, due - SystemClock.uptimeMillis())))
        deliverNetwork()
        answerPermissions()
        runServices()
        // The system opens what the app starts outside itself (a browser, a download); the log names it.
        shadowOf(app).nextStartedActivity?.takeIf { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
            ?.let { Log.i("AppStart", "the system opens $it") }
        // So does a toast the app shows, which the screenshots don't hold.
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let {
            toast = it
            Log.i("AppStart", "toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        if (SystemClock.elapsedRealtime() - lastFix >= 1000) fixLocation()
    }

    // The phone joins the Wi-Fi network [ssid], or with none the metered cellular network; its
    // gateway and DNS server are this machine.
    private fun connect(ssid: String?) {
        val loopback = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
        val builder = NetworkCapabilities.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (ssid != null) {
            val info = WifiInfo.Builder().setSsid(ssid.toByteArray()).setBssid("02:00:00:00:00:%02x".format(++joins)).setRssi(-58).build().apply {
                frequency = 5180
                linkSpeed = 433
                wifiStandard = 5
            }
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                .setTransportInfo(info)
        } else {
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        }
        caps = builder.build()
        link = LinkProperties().apply {
            interfaceName = if (ssid != null) "wlan0" else "rmnet0"
            addLinkAddress(LinkAddress(loopback, 8))
            addRoute(RouteInfo(loopback))
            setDnsServers(listOf(loopback))
        }
        val type = if (ssid != null) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true))
        shadowOf(cm).setDefaultNetworkActive(true)
        val joined = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(joined, caps)
        shadowOf(cm).setLinkProperties(joined, link)
        network = joined
    }

    // The phone's network goes away: every callback that had it hears so, and none is active.
    private fun lose() {
        val gone = network ?: return
        shadowOf(cm).networkCallbacks.filter(served::contains).forEach { it.onLost(gone) }
        served.clear()
        network = null
        shadowOf(cm).setDefaultNetworkActive(false)
    }

    // Robolectric registers network requests but never answers them; the phone, with its one
    // network, answers each new one with it, as the system does once a network matches.
    private fun deliverNetwork() {
        val current = network ?: return
        for (callback in shadowOf(cm).networkCallbacks.toList()) {
            if (!served.add(callback)) continue
            callback.onAvailable(current)
            callback.onCapabilitiesChanged(current, caps)
            callback.onLinkPropertiesChanged(current, link)
        }
    }

    // The permission dialog: the user's answer, returned to the activity that asked.
    private fun answerPermissions() {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        val names = request.requestedPermissions
        if (granted) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
        // Returned as the system's permission screen returns it, which also ends the request.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
    }

    // The system's part for services: it creates a started service, hands it each start command,
    // and destroys it once it stops itself or the app stops it.
    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            val running = services[name]
            if (running == null) {
                services[name] = Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().startCommand(0, ++startId)
            } else {
                running.withIntent(intent).startCommand(0, ++startId)
            }
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        services.entries.removeIf { (_, service) -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
    }

    // A fresh fix every second, at the café the geocoder names.
    private fun fixLocation() {
        lastFix = SystemClock.elapsedRealtime()
        val fix = Location(LocationManager.FUSED_PROVIDER).apply {
            latitude = -33.8841
            longitude = 151.2120
            accuracy = 12f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    // The whole screen as the user sees it: every window where the window manager places it
    // (dialogs over the activity, behind their dim), drawn with the host's native graphics.
    private fun shot(name: String) {
        val screen = Rect(0, 0, activity.window.decorView.width, activity.window.decorView.height)
        val bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        for (view in WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }) {
            val params = view.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val frame = Rect()
            Gravity.apply(params.gravity, view.width, view.height, screen, params.x, params.y, frame)
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        File(out, "shots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
