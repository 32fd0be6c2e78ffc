package analytics.error

import com.altatix.analytics.store.Kept
import com.altatix.client.Json
import com.altatix.codewriter.Author
import kotlin.io.path.extension
import kotlin.io.path.nameWithoutExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * One folder of JSON files, one file per record.
 *
 * Ids come from the file names, each file holds one value of [type], and
 * every write goes through [backend]. A bad id, a missing file or a file of
 * another shape surfaces as an [AnalyticsException].
 */
internal class JsonFileStore<T : Any>(
    private val directoryProvider: () -> Path,
    private val backend: AnalyticsSettings,
    private val folder: String,
    private val type: Class<T>,
    private val kindName: String,
) {
    /** The ids that have a file in the folder. */
    suspend fun listIds(): List<String> {
        val dir = directoryProvider().resolve(folder)
        // Listing blocks on the file system, so it runs on the IO dispatcher and can be cancelled.
        return runInterruptible(Dispatchers.IO) { dir.listFileIds() }
    }

    /** Every record the folder holds that still reads as this app's shape. */
    suspend fun readAll(): List<Kept<T>> =
        listIds().mapNotNull { id ->
            try {
                read(id)
            } catch (e: AnalyticsException) {
                null
            }
        }

    suspend fun read(id: String): Kept<T> {
        val path = pathFor(id)
        val file = try {
            backend.read(path)
        } catch (e: ApiException) {
            if (e.statusCode == 404) {
                throw AnalyticsException(404, "ANALYTICS_NOT_FOUND", "There is no $kindName $id.")
            }
            throw e
        }
        val value =
            try {
                Json.mapper.readValue(file.text, type)
            } catch (e: JacksonException) {
                throw AnalyticsException(
                    422,
                    "ANALYTICS_REQUEST",
                    "$path is not a $kindName this app reads.",
                )
            }
        return Kept(id, path, file.version, value)
    }

    suspend fun create(id: String, value: T): Kept<T> {
        val taken = listIds().toSet()
        // Picks the first free id from the slug, then the slug with -2, -3 and so on. With
        // "report" and "report-2" taken, the new id is "report-3". The taken set is finite, so the
        // search always ends.
        val free = generateSequence(1) { it + 1 }.map { suffixed(slugify(id, kindName), it) }.first { it !in taken }
        backend.write(pathFor(free), toJson(value), Author.USER)
        return read(free)
    }

    suspend fun update(id: String, transform: (T) -> T): Kept<T> {
        val current = read(id)
        try {
            // Passing the version read above makes the write fail with 409 if the file changed in
            // between.
            backend.write(current.path, toJson(transform(current.value)), current.version, Author.USER)
        } catch (e: ApiException) {
            if (e.statusCode == 409) {
                throw AnalyticsException(
                    409,
                    "ANALYTICS_STALE",
                    "${current.path} changed on disk since it was read. Open the $kindName again.",
                )
            }
            throw e
        }
        // The record is read again so the caller gets the version after the write.
        return read(id)
    }

    suspend fun delete(id: String) {
        val current = read(id)
        // The version is passed so that a file changed since the read is not removed.
        backend.remove(current.path, current.version, Author.USER)
    }

    private fun pathFor(id: String): String {
        if (!isValidId(id)) {
            throw AnalyticsException(
                400,
                "ANALYTICS_REQUEST",
                "A $kindName's id is lower-case letters, digits and dashes.",
            )
        }
        // A valid id has no slash or dot, so the path always names one file directly in the
        // folder.
        return "$folder/$id.json"
    }

    private fun Path.isJsonFile(): Boolean = Files.isRegularFile(this) && extension == "json"

    private fun Path.baseName(): String = nameWithoutExtension

    private fun Path.listFileIds(): List<String> {
        // A folder that does not exist yet lists as no records.
        if (!Files.isDirectory(this)) return emptyList()
        // The directory stream is closed once listed.
        return Files.list(this).use { entries ->
            entries
                .filter { it.isJsonFile() }
                .map { it.baseName() }
                .toList()
        }
    }

    companion object {
        private val slugRegex = Regex("^[a-z0-9]+(-[a-z0-9]+)*$")

        /** Whether a string is a file-name id: groups of lower-case letters and digits joined by dashes. */
        fun isValidId(value: String): Boolean = value.matches(slugRegex)

        /** A value as pretty-printed JSON text with one newline at the end. */
        fun toJson(value: Any): String {
            val json = Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value)
            return "$json\n"
        }

        /** A title turned into a file-name-shaped id, or the fallback for a title with no letters or digits. */
        fun slugify(value: String, fallback: String): String {
            val slug =
                buildString {
                    for (ch in value.lowercase(Locale.ROOT)) {
                        when {
                            ch in 'a'..'z' || ch in '0'..'9' -> append(ch)
                            // A run of other characters becomes a single dash, and leading or
                            // trailing dashes are trimmed. "Q3 Sales, 2024!" becomes
                            // "q3-sales-2024". Non-ASCII letters are dropped.
                            isNotEmpty() && last() != '-' -> append('-')
                        }
                    }
                }.trim('-')
            // The fallback is used as an id unchanged, so it must itself pass isValidId or pathFor
            // rejects it.
            return slug.ifEmpty { fallback }
        }

        /** The base id for index 1, else the base with `-index` appended. */
        private fun suffixed(base: String, index: Int): String = if (index == 1) base else "$base-$index"
    }
}
