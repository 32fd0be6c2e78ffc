/*
 * Keeps analytics questions as JSON files through a JsonFileStore and turns each stored record
 * into a summary or a file view. Saves and updates both pass the question through normalize first.
 * As a result, every write carries the current format version, trimmed text, and a validated
 * source, SQL and chart. A blank title stops the write with a 422 error before the store is
 * touched.
 */
package analytics.error

import com.altatix.analytics.question.Question
import com.altatix.analytics.question.QuestionFile
import com.altatix.analytics.question.QuestionSummary
import com.altatix.analytics.store.Kept
import java.nio.file.Path
import java.util.Locale

internal class QuestionStore(
    dir: () -> Path,
    settings: AnalyticsSettings,
) {
    private val store =
        JsonFileStore(
            directoryProvider = dir,
            backend = settings,
            folder = ".wtfcode/data/questions",
            type = Question::class.java,
            kindName = "question",
        )

    /**
     * Summaries are sorted by title ignoring case, so "beta" comes before "Gamma", where plain
     * string order would put "Gamma" first.
     */
    suspend fun listSummaries(): List<QuestionSummary> =
        store.readAll().map { kept ->
            QuestionSummary(
                id = kept.id,
                title = kept.value.title,
                description = kept.value.description,
                source = kept.value.source,
                chart = kept.value.chart,
            )
        }.sortedWith(TitleComparator)

    suspend fun getFile(id: String): QuestionFile =
        store.read(id).toFile()

    suspend fun saveQuestion(question: Question): QuestionFile {
        val normalized = question.normalize()
        // The trimmed title, not the raw one, is handed to create alongside the question.
        return store.create(normalized.title, normalized).toFile()
    }

    suspend fun updateQuestion(
        id: String,
        question: Question,
    ): QuestionFile {
        val normalized = question.normalize()
        // The stored question is replaced entirely by the normalized one.
        return store.update(id) { _ -> normalized }.toFile()
    }

    suspend fun deleteQuestion(id: String) {
        store.delete(id)
    }

    private fun Kept<Question>.toFile(): QuestionFile =
        QuestionFile(
            id = id,
            path = path,
            version = version,
            question = value,
        )

    /**
     * Arguments are evaluated in order, so a blank title is reported before any source, SQL or
     * chart error. Trimming runs before the empty check, so a title of "   " counts as missing.
     */
    private fun Question.normalize(): Question =
        copy(
            version = Question.VERSION,
            title =
                title.trim().ifEmpty {
                    throw AnalyticsException(
                        statusCode = 422,
                        code = "ANALYTICS_REQUEST",
                        message = "A question needs a name.",
                    )
                },
            description = description.trim(),
            source = AnalyticsRequestValidator.requireConnectionName(source, "question"),
            sql = AnalyticsRequestValidator.requireReadOnlySql(sql, "question"),
            chart = AnalyticsRequestValidator.validateChart(chart, "question"),
        )

    /**
     * Lowercasing with Locale.ROOT keeps the order the same under any default locale. Titles that
     * differ only in case compare as equal, and sortedWith is stable, so such titles keep the
     * order readAll gave them.
     */
    private object TitleComparator : Comparator<QuestionSummary> {
        override fun compare(
            first: QuestionSummary,
            second: QuestionSummary,
        ): Int =
            compareValues(first.title.lowercase(Locale.ROOT), second.title.lowercase(Locale.ROOT))
    }
}
