/*
 * The VPN service. Its companion runs every connection change (start, stop, TUN attach and
 * detach, core changes, app access) one at a time on a single-thread queue: a start hands the
 * core its configuration with the uplink's DNS, keeps the service in the foreground and attaches
 * the TUN, built with the stored app access, whose descriptor the core takes. A failure part-way
 * tears down what the step built. The companion also holds the state that the widgets, the tile
 * and core.snapshot report, and refreshes the widgets and the tile after each change.
 */
package com.cyvofen

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.service.quicksettings.TileService
import androidx.core.app.NotificationCompat
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class NodexVpnService : VpnService() {
    // The instance registers itself so that the companion can build the TUN and enter or leave
    // the foreground; Android creates it on the main thread after startForegroundService.
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        instance = this
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    // The user, or another VPN app, took the VPN away: stop as core.stop does.
    override fun onRevoke() {
        submit(this, "stop", JSONObject()) {}
    }

    private fun enterForeground() {
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_nodex_vpn)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION, notification)
    }

    companion object {
        private const val CHANNEL = "nodex_vpn"
        private const val NOTIFICATION = 1
        // The TUN's own addresses and DNS server (PhysicalDns leaves them out of the uplink's DNS).
        private val TUN_ADDRESS = InetAddress.getByName("198.18.0.1")
        private val TUN_DNS = InetAddress.getByName("198.18.0.2")
        private val TUN_ADDRESS6 = InetAddress.getByName("fdfe:dcba:9876::1")

        private val queue = Executors.newSingleThreadExecutor(NodexRuntime.daemon("nodex-vpn"))
        private val pending = AtomicInteger()

        @Volatile private var instance: NodexVpnService? = null
        // The application context, kept from the service's onCreate and from every request, for
        // refreshTileConnection.
        @Volatile private var appContext: Context? = null
        // Written only on the queue; read by the widgets, the tile and publicSnapshot.
        @Volatile private var running = false
        @Volatile private var tun: ParcelFileDescriptor? = null
        @Volatile private var access: VpnAppAccess? = null

        /** Core running with the TUN attached (widgets and tile render it). */
        internal val connected: Boolean get() = running && tun != null
        /** A submitted action or core change is in flight. */
        internal val busy: Boolean get() = pending.get() > 0

        /**
         * Runs start, stop, attachTun or detachTun on the queue; the answer is the public snapshot
         * of the state reached, or the failure.
         */
        fun submit(context: Context, action: String, payload: JSONObject, callback: (String) -> Unit) =
            enqueue(context, callback) {
                when (action) {
                    "start" -> start(context, payload)
                    "stop" -> stop(context)
                    "attachTun" -> attachTun(context, instance?.takeIf { running } ?: throw BridgeFailure("CORE_NOT_RUNNING", "核心未运行，请先启动连接"))
                    "detachTun" -> detachTun(context)
                    else -> throw BridgeFailure("UNKNOWN_METHOD", "当前 Android 宿主不支持此操作")
                }
                publicSnapshot(NodexRuntime.invoke(context, "core.snapshot"))
            }

        fun mutateCore(context: Context, method: String, payloadJSON: String, callback: (String) -> Unit) =
            enqueue(context, callback) { NodexRuntime.invoke(context, method, payloadJSON) }

        /**
         * Stores the access that JavaScript chose; while the TUN is up it is rebuilt so that the
         * access takes effect at once. The answer is the access in effect (the builder drops apps
         * that are not installed).
         */
        fun saveAppAccess(context: Context, payload: JSONObject, callback: (String) -> Unit) =
            enqueue(context, callback) {
                val policy = AppAccessPolicy.parse(payload, context.packageName)
                NodexAppAccess.write(context, policy)
                val service = instance
                val applied = if (tun != null && service != null) attachTun(context, service) else policy
                NodexRuntime.success(applied.toJson())
            }

        /**
         * The core's snapshot answer with the service's own view of the connection: running, tun
         * (attached) and appAccess (in effect, null without a TUN). A failure passes unchanged.
         */
        fun publicSnapshot(response: String): String {
            val body = JSONObject(response)
            val data = body.takeIf { it.optBoolean("ok") }?.optJSONObject("data") ?: return response
            data.put("running", running).put("tun", tun != null).put("appAccess", access?.toJson() ?: JSONObject.NULL)
            return body.toString()
        }

        fun finishTileTask(requestId: String) {
            NodexTileState.finish(requestId)
            refreshTileConnection()
        }

        fun refreshTileConnection() {
            val context = appContext ?: return
            TileService.requestListeningState(context, ComponentName(context, NodexTileService::class.java))
        }

        private fun enqueue(context: Context, callback: (String) -> Unit, task: () -> String) {
            appContext = context.applicationContext
            pending.incrementAndGet()
            refresh()
            queue.execute {
                val answer = try {
                    task()
                } catch (error: Throwable) {
                    NodexRuntime.failure(error)
                }
                pending.decrementAndGet()
                refresh()
                callback(answer)
            }
        }

        private fun refresh() {
            NodexWidgets.refreshInstances()
            refreshTileConnection()
        }

        // A start while the core runs (the refreshRevision restart) stops it first, then starts it
        // with the new payload.
        private fun start(context: Context, payload: JSONObject) {
            if (running) halt(context)
            try {
                val service = foreground(context)
                payload.put("physicalDns", JSONArray(PhysicalDns.read(context)))
                NodexRuntime.requireOk(NodexRuntime.invoke(context, "core.start", payload.toString()))
                running = true
                attachTun(context, service)
            } catch (error: Throwable) {
                runCatching { stop(context) }
                throw error
            }
            NodexTileState.failure = null
        }

        // Starts the service (Android runs its onCreate on the main thread), waits for the
        // instance and puts it in the foreground, as startForegroundService requires.
        private fun foreground(context: Context): NodexVpnService {
            val intent = Intent(context, NodexVpnService::class.java)
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
            while (instance == null) {
                if (System.nanoTime() > deadline) throw BridgeFailure("VPN_SERVICE_UNAVAILABLE", "VPN 服务未能启动")
                Thread.sleep(20)
            }
            return instance!!.apply { enterForeground() }
        }

        private fun stop(context: Context) {
            try {
                halt(context)
            } finally {
                instance?.run {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }

        // Stops the core, which drops its TUN, and closes the TUN.
        private fun halt(context: Context) {
            try {
                NodexRuntime.requireOk(NodexRuntime.invoke(context, "core.stop"))
            } finally {
                closeTun()
                running = false
            }
        }

        /**
         * Builds the TUN with the core's routes and the stored access, hands its descriptor to the
         * core (replacing a TUN already attached) and waits until Android uses the new network.
         * On failure the core is detached and the TUN closed; the core keeps running.
         */
        private fun attachTun(context: Context, service: NodexVpnService): VpnAppAccess {
            val routes = includedVpnRoutes()
            val builder = service.Builder()
                .setSession(service.getString(R.string.app_name))
                .addAddress(TUN_ADDRESS, 30)
                .addAddress(TUN_ADDRESS6, 126)
                .addDnsServer(TUN_DNS)
            routes.forEach { builder.addRoute(it.address, it.prefixLength) }
            val effective = NodexAppAccess.read(context).applyTo(builder, context.packageName)
            builder.setUnderlyingNetworks(PhysicalDns.observationNetwork(context)?.network?.let { arrayOf(it) })
            val ready = VpnNetworkReady(context, routes)
            val previous = ready.current()
            val descriptor = builder.establish()
                ?: throw BridgeFailure("VPN_PERMISSION_REQUIRED", "VPN 权限已撤销，请重新授权")
            val replaced = tun
            tun = descriptor
            try {
                NodexRuntime.requireOk(NodexRuntime.invoke(context, "core.tun", JSONObject().put("fd", descriptor.fd).toString()))
                replaced?.close()
                ready.await(previousNetwork = previous)
            } catch (error: Throwable) {
                runCatching { NodexRuntime.invoke(context, "core.tun") }
                replaced?.close()
                closeTun()
                throw error
            }
            access = effective
            return effective
        }

        // Detaches the TUN from the core (a core.tun without fd) and closes it.
        private fun detachTun(context: Context) {
            try {
                NodexRuntime.requireOk(NodexRuntime.invoke(context, "core.tun"))
            } finally {
                closeTun()
            }
        }

        private fun closeTun() {
            tun?.close()
            tun = null
            access = null
        }
    }
}
