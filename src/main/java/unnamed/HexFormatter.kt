/*
 * Acts as a single (Any) -> String function whose behaviour is fixed by kind at construction.
 * invoke sends kinds 3 to 6 to regex-match formatting and every other kind to byte formatting. The
 * companion holds one shared instance for each kind from 0 to 7.
 */
package unnamed

/**
 * 合并在一起的单参数格式化函数，kind 决定行为：
 *   0、7) 字节转两位小写十六进制
 *   1、2) 字节转两位大写十六进制
 *   3)    "真我" + 第 1 组
 *   4、5) 第 1 组 + " " + 第 2 组
 *   6)    "Ace " + 第 1 组
 */
class HexFormatter(private val kind: Int) : (Any) -> String {

    fun formatByte(b: Byte): String {
        // Kind 7 falls to the else branch and, like 0, gives lowercase.
        return when (kind) {
            0 -> String.format("%02x", b)
            1 -> String.format("%02X", b)
            2 -> String.format("%02X", b)
            else -> String.format("%02x", b)
        }
    }

    fun formatMatch(match: MatchResult): String {
        return when (kind) {
            3 -> "真我" + match.groupValues[1]
            // Kinds 4 and 5 need a regex with at least two groups, or groupValues[2] throws.
            4 -> match.groupValues[1] + " " + match.groupValues[2]
            5 -> match.groupValues[1] + " " + match.groupValues[2]
            else -> "Ace " + match.groupValues[1]
        }
    }

    override fun invoke(value: Any): String {
        return when (kind) {
            // The value must be a MatchResult for kinds 3–6 and a Number for the rest; any other
            // type throws ClassCastException. toByte keeps the low 8 bits, so 255 becomes -1 and
            // formats as "ff" under kind 0.
            3, 4, 5, 6 -> formatMatch(value as MatchResult)
            else -> formatByte((value as Number).toByte())
        }
    }

    companion object {
        val LOWER_HEX = HexFormatter(0)
        val UPPER_HEX = HexFormatter(1)
        val UPPER_HEX_ALT = HexFormatter(2)
        val REALME_NAME = HexFormatter(3)
        val JOINED_GROUPS = HexFormatter(4)
        val JOINED_GROUPS_ALT = HexFormatter(5)
        val ACE_NAME = HexFormatter(6)
        val LOWER_HEX_ALT = HexFormatter(7)
    }
}
