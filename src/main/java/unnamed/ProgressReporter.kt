/*
 * Maps a sub-step's 0–100 percent onto the span from offset to offset + scale of the overall
 * progress.
 */
package unnamed

/**
 * 将子阶段的 0-100% 进度映射到全局进度的区间。
 *   invoke(pct: Int) → onProgress(offset + pct * scale / 100, "$label [${pct}%]")
 */
class ProgressReporter(
    private val offset: Int,
    private val scale: Int,
    private val onProgress: ((Int, String) -> Unit)?,
    private val label: String
) : (Number) -> Unit {

    override fun invoke(progress: Number) {
        val pct = progress.toInt()
        // Integer division truncates: offset 20, scale 30 and pct 50 give 20 + 1500 / 100 = 35. A
        // null onProgress drops the update.
        val globalPct = offset + pct * scale / 100
        onProgress?.invoke(globalPct, "$label [$pct%]")
    }
}
