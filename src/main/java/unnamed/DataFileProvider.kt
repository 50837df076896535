/*
 * Returns a file chosen by kind on each call: kind 0 gives .etags.json in the fetcher's cache
 * directory, and any other kind gives the rom-data-v2 folder under filesDir, which mkdirs creates
 * if it is missing.
 */
package unnamed

import java.io.File

class DataFileProvider(private val kind: Int, private val repository: RomListFetcher) : () -> File {
    override fun invoke(): File {
        return when (kind) {
            0 -> File(repository.cacheDir, ".etags.json")
            else -> File(repository.context.filesDir, "rom-data-v2").apply { mkdirs() }
        }
    }
}
