/*
 * Holds one firmware entry as built by FirmwareItemDeserializer, with size in bytes and a display
 * formatter.
 */
package com.lansarex.romtool.data.model

/**
 * 固件项目数据类
 */
data class FirmwareItem(
    val category: String = "",
    val model: String = "",
    val phoneName: String = "",
    val showName: String = "",
    val versionFile: String = "",
    val android: String = "",
    val colorOs: String = "",
    val size: Long = 0,
    val url: String = ""
) {
    /**
     * 获取格式化后的文件大小
     */
    fun getFormattedSize(): String {
        // Branches run from the largest unit down, using 1024 steps, so 1,610,612,736 bytes gives
        // "1.50 GB" and 1,536 gives "1.50 KB". Zero or a negative size gives "-".
        return when {
            size >= 1024 * 1024 * 1024 -> "%.2f GB".format(size / (1024.0 * 1024.0 * 1024.0))
            size >= 1024 * 1024 -> "%.2f MB".format(size / (1024.0 * 1024.0))
            size >= 1024 -> "%.2f KB".format(size / 1024.0)
            size > 0 -> "$size B"
            else -> "-"
        }
    }
}
