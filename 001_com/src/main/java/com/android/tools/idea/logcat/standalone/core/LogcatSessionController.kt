/*
 * Keeps one live log subscription for the selected device and a UI state that is re-rendered after
 * every change. Selection events, user actions and incoming entries all update that state under
 * the controller's monitor. Each reconnect or stop raises a generation counter, and entries or
 * subscriptions tied to an older generation are discarded. restart and onAction rely on start
 * having run, and stop tears down both subscriptions.
 */
package com.android.tools.idea.logcat.standalone.core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer

class LogcatSessionController(
    private val devices: DeviceProvider,
    private val logs: LogStreamGateway,
    private val preferences: PreferencesStore,
    private val ui: UiHost,
) {
    /**
     * Passed to state.append for every incoming entry; it may be set from any thread, so it is
     * volatile.
     */
    @Volatile
    var visibleEntryPredicate: (() -> ((LogEntry) -> Boolean))? = null

    private val started = AtomicBoolean(false)
    private var deviceSubscription: Subscription? = null
    private var logSubscription: Subscription? = null
    /**
     * Guarded by the monitor and raised by both reconnectLogStream and stop.
     */
    private var generation = 0
    /**
     * Seeded from saved preferences when the controller is constructed.
     */
    private var state = LogcatUiState.initial(preferences.load())

    fun start() {
        // Only the first call after construction or after a stop proceeds.
        if (!started.compareAndSet(false, true)) return
        deviceSubscription = devices.addListener(
            object : DeviceSelectionListener {
                override fun onSelectedDeviceChanged(device: DeviceRef?) {
                    // A null device clears the logs and renders without subscribing.
                    reconnectLogStream(device)
                }

                override fun onSelectedClientChanged(client: ClientRef?) {
                    // The label is required because a bare this here is the anonymous listener,
                    // and locking that would not exclude other updates.
                    synchronized(this@LogcatSessionController) {
                        state = state.withSelection(state.selectedDevice, client)
                        ui.render(state)
                    }
                }
            }
        )
        val device = devices.selectedDevice()
        val client = devices.selectedClient()
        synchronized(this) {
            state = state.withSelection(device, client)
        }
        // Called outside the lock because it locks in steps and calls subscribe without holding
        // the lock.
        reconnectLogStream(device)
        synchronized(this) {
            ui.render(state)
        }
    }

    fun restart() {
        // Ignored before start and after stop.
        if (!started.get()) return
        reconnectLogStream(devices.selectedDevice())
    }

    fun stop() {
        if (!started.compareAndSet(true, false)) return
        // Raising generation first makes callbacks still in flight discard their entries.
        synchronized(this) { generation++ }
        unsubscribe(logSubscription)
        unsubscribe(deviceSubscription)
        logSubscription = null
        deviceSubscription = null
    }

    /**
     * Returns null only for ClearLogs with no selected device; every other path returns Unit.
     */
    fun onAction(action: LogcatAction): Unit? {
        return synchronized(this) {
            when (action) {
                is LogcatAction.ApplyFilter -> {
                    state = state.withFilter(
                        action.level,
                        action.configuredFilterName,
                        action.query,
                        action.isRegex,
                        action.isCaseSensitive,
                    )
                    // The current buffer limit is saved with the new filter so that a later load
                    // restores both.
                    preferences.save(
                        LogcatUiPreferences(
                            action.level,
                            action.configuredFilterName,
                            action.query,
                            action.isRegex,
                            action.isCaseSensitive,
                            state.maxBytes,
                        )
                    )
                    ui.render(state)
                }
                is LogcatAction.SetBufferSize -> {
                    state = state.withBufferLimit(action.bytes)
                    preferences.save(
                        LogcatUiPreferences(
                            state.minLevel,
                            state.configuredFilterName,
                            state.query,
                            state.isRegex,
                            state.isCaseSensitive,
                            state.maxBytes,
                        )
                    )
                    ui.render(state)
                }
                is LogcatAction.ClearLogs -> {
                    // The view is cleared and rendered before the device buffer is cleared.
                    state = state.clearLogs()
                    ui.render(state)
                    val device = state.selectedDevice
                    if (device != null) {
                        // The device clear runs on a daemon thread so the lock is not held while
                        // it works; any exception it throws is discarded.
                        Thread({ runCatching { logs.clear(device.id) } }, "logcactus-clear").apply {
                            isDaemon = true
                        }.start()
                    } else {
                        null
                    }
                }
            }
        }
    }

    private fun reconnectLogStream(device: DeviceRef?) {
        val mine: Int
        synchronized(this) {
            unsubscribe(logSubscription)
            logSubscription = null
            generation++
            mine = generation
            // The client is read fresh from the provider, not passed in.
            state = state.withSelection(device, devices.selectedClient()).clearLogs()
            if (device == null) {
                ui.render(state)
                return
            }
        }
        try {
            // subscribe runs without the lock so that other updates are not blocked while it
            // connects; a newer reconnect or stop may raise generation meanwhile.
            val subscription = logs.subscribe(
                device!!.id,
                Consumer { entry ->
                    synchronized(this) {
                        // The entry belongs to a superseded stream and is dropped.
                        if (mine != generation) return@Consumer
                        state = state.append(entry, visibleEntryPredicate)
                        ui.render(state)
                    }
                },
            )
            synchronized(this) {
                // If generation moved during subscribe, this subscription is already stale and is
                // closed at once instead of delivering entries that would all be dropped.
                if (mine == generation) {
                    logSubscription = subscription
                } else {
                    subscription.unsubscribe()
                }
            }
        } catch (exception: RuntimeException) {
            // Only RuntimeException is caught; the state stays reset and no subscription is kept.
            ui.showError(exception.message ?: "Unable to subscribe to log stream")
        }
    }

    private fun unsubscribe(subscription: Subscription?) {
        subscription?.unsubscribe()
    }
}
