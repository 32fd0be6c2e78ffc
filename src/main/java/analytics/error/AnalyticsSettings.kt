package analytics.error

import com.altatix.codewriter.Author
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * The open folder, and the files in it behind every dashboard and question.
 *
 * Paths are relative to [folder]. A file's version is the SHA-256 digest of its bytes, so a
 * write or remove that carries a version fails with 409 once the file changed on disk.
 */
class AnalyticsSettings(
    /** The open folder, or null while none is open. */
    var folder: Path? = null,
) {
    /** A file's text and the version it was read at. */
    class StoredFile(val text: String, val version: String)

    /** The open folder; a call made before one is open fails with [AnalyticsException.folderNotOpen]. */
    fun root(): Path = folder ?: throw AnalyticsException.folderNotOpen()

    fun read(path: String): StoredFile {
        val file = root().resolve(path)
        if (!Files.isRegularFile(file)) throw ApiException(404, "There is no file $path.")
        val bytes = Files.readAllBytes(file)
        return StoredFile(String(bytes, Charsets.UTF_8), versionOf(bytes))
    }

    /** Writes [text] to [path], making the folders it needs. */
    fun write(path: String, text: String, author: Author) {
        val file = root().resolve(path)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    /** Writes [text] to [path] only while the file is still at [version]. */
    fun write(path: String, text: String, version: String, author: Author) {
        requireVersion(path, version)
        write(path, text, author)
    }

    /** Removes [path] only while the file is still at [version]. */
    fun remove(path: String, version: String, author: Author) {
        requireVersion(path, version)
        Files.delete(root().resolve(path))
    }

    private fun requireVersion(path: String, version: String) {
        val file = root().resolve(path)
        if (!Files.isRegularFile(file) || versionOf(Files.readAllBytes(file)) != version) {
            throw ApiException(409, "$path changed on disk since it was read.")
        }
    }

    private fun versionOf(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
