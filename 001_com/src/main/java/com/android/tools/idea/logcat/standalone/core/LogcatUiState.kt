package com.android.tools.idea.logcat.standalone.core

class LogcatUiState(
  val selectedDevice: DeviceRef?,
  val selectedClient: ClientRef?,
  val minLevel: String,
  val configuredFilterName: String,
  val query: String,
  val isRegex: Boolean,
  val isCaseSensitive: Boolean,
  val visibleLogs: List<LogEntry>,
  val maxBytes: Long = DEFAULT_BUFFER_BYTES,
  val totalBytes: Long = visibleLogs.sumOf { approxBytes(it) },
) {
  fun withSelection(device: DeviceRef?, client: ClientRef?): LogcatUiState {
    return LogcatUiState(
      device,
      client,
      minLevel,
      configuredFilterName,
      query,
      isRegex,
      isCaseSensitive,
      visibleLogs,
      maxBytes,
      totalBytes,
    )
  }

  fun withFilter(
    nextLevel: String,
    nextFilterName: String,
    nextQuery: String,
    nextRegex: Boolean,
    nextCaseSensitive: Boolean,
  ): LogcatUiState {
    return LogcatUiState(
      selectedDevice,
      selectedClient,
      nextLevel,
      nextFilterName,
      nextQuery,
      nextRegex,
      nextCaseSensitive,
      visibleLogs,
      maxBytes,
      totalBytes,
    )
  }

  /** Cap the buffer: keep at most [limitBytes] (min [MIN_BUFFER_BYTES]) of the newest logs, evicting the oldest. */
  fun withBufferLimit(
    limitBytes: Long
  ): LogcatUiState {
    val limit = limitBytes.coerceAtLeast(MIN_BUFFER_BYTES)
    var drop = 0
    var total = totalBytes
    while (total > limit && drop < visibleLogs.size - 1) {
      total -= approxBytes(visibleLogs[drop])
      drop++
    }
    val logs = if (drop == 0) visibleLogs else ArrayList(visibleLogs.subList(drop, visibleLogs.size))
    return LogcatUiState(
      selectedDevice,
      selectedClient,
      minLevel,
      configuredFilterName,
      query,
      isRegex,
      isCaseSensitive,
      logs,
      limit,
      total,
    )
  }

  /**
   * Append [entry] under the memory/count cap.
   *
   * When [keep] is supplied and eviction is required, evict the oldest entries that do NOT match the
   * active filter ([keep] returns the predicate) first, so filtered-in history is preserved. Visible
   * entries are only evicted once no hidden entry is left to drop. [keep] is only called on the slow
   * path. The byte/entry caps remain hard, so memory is still strictly bounded.
   */
  fun append(
    entry: LogEntry,
    keep: (() -> ((LogEntry) -> Boolean))? = null,
  ): LogcatUiState {
    val entryBytes = approxBytes(entry)
    var total = totalBytes + entryBytes
    val keepPredicate =
      if ((total <= maxBytes && visibleLogs.size + 1 <= MAX_ENTRIES) || visibleLogs.isEmpty()) null
      else keep?.invoke()
    if (keepPredicate == null) {
      // Evict the oldest entries (as many as needed) so the buffer stays under the caps.
      var drop = 0
      while (
        (total > maxBytes || visibleLogs.size - drop >= MAX_ENTRIES) && drop < visibleLogs.size
      ) {
        total -= approxBytes(visibleLogs[drop])
        drop++
      }
      val next = ArrayList<LogEntry>(visibleLogs.size - drop + 1)
      if (drop == 0) next.addAll(visibleLogs) else next.addAll(visibleLogs.subList(drop, visibleLogs.size))
      next.add(entry)
      return LogcatUiState(
        selectedDevice,
        selectedClient,
        minLevel,
        configuredFilterName,
        query,
        isRegex,
        isCaseSensitive,
        next,
        maxBytes,
        total,
      )
    }
    return appendEvictingInvisible(entry, entryBytes, keepPredicate)
  }

  /**
   * Prefer evicting entries the active filter hides ([keep] = false), oldest first, so the user keeps
   * the longest possible window of the logs they care about. Only falls back to evicting older visible
   * entries once every hidden entry is gone and the cap must be honoured.
   */
  private fun appendEvictingInvisible(
    entry: LogEntry,
    entryBytes: Long,
    keep: (LogEntry) -> Boolean,
  ): LogcatUiState {
    // Evict down to ~90% of the byte cap and entry ceiling, not just under them. This leaves headroom so
    // appends after the cap is reached don't re-run this O(n) pass on every line.
    val target = (maxBytes * 0.9).toLong()
    val targetCount = MAX_ENTRIES * 9 / 10
    val n = visibleLogs.size
    val victim = BooleanArray(n)
    var total = totalBytes + entryBytes
    var count = n + 1
    var i = 0
    while (i < n && (total > target || count > targetCount)) {
      if (!keep(visibleLogs[i])) {
        victim[i] = true
        total -= approxBytes(visibleLogs[i])
        count--
      }
      i++
    }
    i = 0
    while ((total > target || count > targetCount) && i < n) {
      if (!victim[i]) {
        victim[i] = true
        total -= approxBytes(visibleLogs[i])
        count--
      }
      i++
    }
    val next = ArrayList<LogEntry>(count)
    for (idx in 0 until n) {
      if (!victim[idx]) next.add(visibleLogs[idx])
    }
    next.add(entry)
    return LogcatUiState(
      selectedDevice,
      selectedClient,
      minLevel,
      configuredFilterName,
      query,
      isRegex,
      isCaseSensitive,
      next,
      maxBytes,
      total,
    )
  }

  fun clearLogs(): LogcatUiState {
    return LogcatUiState(
      selectedDevice,
      selectedClient,
      minLevel,
      configuredFilterName,
      query,
      isRegex,
      isCaseSensitive,
      emptyList(),
      maxBytes,
      0,
    )
  }

  companion object {
    /** Absolute floor on the buffer cap. */
    const val MIN_BUFFER_BYTES: Long = 256L * 1024

    /** Default cap on total buffered log text (2 MB). */
    const val DEFAULT_BUFFER_BYTES: Long = 2L * 1024 * 1024

    /** Hard ceiling on entry count so unbounded tiny lines can't grow the backing list without limit. */
    private const val MAX_ENTRIES = 200_000

    /** Approximate per-entry overhead added to the text length. */
    private const val ENTRY_OVERHEAD = 48

    @JvmStatic
    fun approxBytes(entry: LogEntry): Long =
      (entry.message.length +
          entry.tag.length +
          entry.processName.length +
          entry.packageName.length +
          ENTRY_OVERHEAD)
        .toLong()

    @JvmStatic
    fun initial(preferences: LogcatUiPreferences): LogcatUiState {
      return LogcatUiState(
        selectedDevice = null,
        selectedClient = null,
        minLevel = preferences.minLevel,
        configuredFilterName = preferences.configuredFilterName,
        query = preferences.query,
        isRegex = preferences.isRegex,
        isCaseSensitive = preferences.isCaseSensitive,
        visibleLogs = emptyList(),
        maxBytes = preferences.bufferBytes.coerceAtLeast(MIN_BUFFER_BYTES),
        totalBytes = 0,
      )
    }
  }
}
