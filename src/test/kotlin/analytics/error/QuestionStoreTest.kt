/*
 * Tests QuestionStore on a temporary folder that shares one AnalyticsSettings with the test.
 * Saving must normalise a question and give it a slug id, listing must sort by title, and updating
 * must replace the whole question. It also checks the version guard through JsonFileStore and
 * AnalyticsSettings.remove, and the folderNotOpen failure before any folder is open.
 */
package analytics.error

import com.altatix.analytics.question.Question
import com.altatix.analytics.question.QuestionSummary
import com.altatix.codewriter.Author
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class QuestionStoreTest {
    @TempDir
    lateinit var dir: Path

    private val settings by lazy { AnalyticsSettings(folder = dir) }
    private val store by lazy { QuestionStore(settings::root, settings) }

    private fun question(title: String) = Question(title = title, source = "warehouse", sql = "SELECT 1")

    @Test
    fun `saves a normalised question and gets it back`() = runBlocking {
        // The version 7 passed in does not survive: the expected question has the default version.
        // Title, description, source and SQL are all trimmed.
        val saved = store.saveQuestion(Question(version = 7, title = "  Top customers ", description = " best ", source = " warehouse ", sql = " SELECT 1 "))

        val expected = Question(title = "Top customers", description = "best", source = "warehouse", sql = "SELECT 1")
        assertEquals("top-customers", saved.id)
        assertEquals(expected, saved.question)
        // A fresh read must equal what the save returned, including id and path.
        assertEquals(saved, store.getFile("top-customers"))
        assertEquals(422, refused { store.saveQuestion(question(" ")) }.statusCode)
    }

    @Test
    fun `lists summaries ordered by title`() = runBlocking {
        store.saveQuestion(question("beta"))
        store.saveQuestion(question("Alpha"))

        // Alpha sorts before beta.
        assertEquals(listOf("Alpha", "beta"), store.listSummaries().map(QuestionSummary::title))
    }

    @Test
    fun `updates by replacing the whole question, and deletes`() = runBlocking {
        val id = store.saveQuestion(question("Old").copy(description = "old", params = listOf("region"))).id

        // The old description and params are gone afterwards, so an update replaces the question
        // rather than merging into it.
        val updated = store.updateQuestion(id, question(" New "))
        assertEquals(question("New"), updated.question)
        assertEquals(updated.question, store.getFile(id).question)
        store.deleteQuestion(id)
        assertFalse(Files.exists(dir.resolve(updated.path)))
    }

    @Test
    fun `a file changed on disk since it was read is neither overwritten nor removed`() = runBlocking {
        val saved = store.saveQuestion(question("Stale"))
        val file = dir.resolve(saved.path)
        // JsonFileStore is built directly on the questions folder so the test can run code between
        // update's read and its write.
        val files = JsonFileStore(settings::root, settings, ".wtfcode/data/questions", Question::class.java, "question")

        // The callback writes {} to the file after it was read. Its SHA-256 no longer matches the
        // version read, so the write is refused with 409 ANALYTICS_STALE and the {} stays on disk.
        val stale = refused { files.update(saved.id) { Files.writeString(file, "{}"); it } }
        assertEquals(409 to "ANALYTICS_STALE", stale.statusCode to stale.code)
        assertEquals("{}", Files.readString(file))
        // saved.version is the digest of the bytes first saved. requireVersion hashes the current
        // {} instead, so remove throws ApiException 409 and deletes nothing.
        assertEquals(409, assertFailsWith<ApiException> { settings.remove(saved.path, saved.version, Author.USER) }.statusCode)
        assertTrue(Files.exists(file))
    }

    @Test
    fun `a call before a folder is open fails with folderNotOpen`() {
        // No folder is given, so root() throws folderNotOpen. Both stores take closed::root, so
        // each call fails with that same message.
        val closed = AnalyticsSettings()
        val expected = AnalyticsException.folderNotOpen().message

        assertEquals(expected, refused { QuestionStore(closed::root, closed).listSummaries() }.message)
        assertEquals(expected, refused { DashboardRepository(closed::root, closed).loadDashboard("sales") }.message)
    }
}
