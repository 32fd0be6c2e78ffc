/*
 * Checks, through a DashboardRepository and a QuestionStore that share one AnalyticsSettings on a
 * temporary folder, that SQL is accepted only as a single read statement and is stored trimmed. It
 * also checks that bad SQL, a blank source or a refused chart gives status 422 and leaves the disk
 * untouched.
 */
package analytics.error

import com.altatix.analytics.chart.CardChart
import com.altatix.analytics.question.Question
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class AnalyticsRequestValidatorTest {
    @TempDir
    lateinit var dir: Path

    private val settings by lazy { AnalyticsSettings(folder = dir) }
    private val dashboards by lazy { DashboardRepository(settings::root, settings) }
    private val questions by lazy { QuestionStore(settings::root, settings) }

    @Test
    fun `a single SELECT passes and is kept trimmed`() = runBlocking {
        val id = dashboards.createDashboard("Board").id
        for (sql in listOf("SELECT 1", "WITH t AS (SELECT 1 AS a) SELECT a FROM t", "SELECT 1 UNION SELECT 2")) {
            // The SQL is padded with a space and a newline, and the stored text must equal the
            // unpadded form. The WITH and UNION forms pass because SqlStatementChecker classes
            // every Select as READ.
            assertEquals(sql, dashboards.addCard(id, card(sql = " $sql\n")).dashboard.cards.last().sql)
            assertEquals(sql, questions.saveQuestion(Question(title = "Q", source = "warehouse", sql = " $sql ")).question.sql)
        }
    }

    @Test
    fun `anything but one read-only statement, a blank connection or an undrawable chart gives 422 and writes nothing`() = runBlocking {
        val board = dashboards.createDashboard("Board")
        val file = dir.resolve(board.path)
        val before = Files.readString(file)
        // The SQL cases are empty, unparsable, a write, two statements and a schema change. The
        // three copies keep valid SQL but change only the source or the chart.
        val bad = listOf("", "not sql at all", "DELETE FROM t", "SELECT 1; DELETE FROM t", "CREATE TABLE t (a INT)").map { card(sql = it) } +
            listOf(card().copy(source = " "), card().copy(chart = CardChart("donut")), card().copy(chart = CardChart("bar", marks = mapOf("a" to "pie"))))
        for (card in bad) {
            assertEquals(422, refused { dashboards.addCard(board.id, card) }.statusCode, card.toString())
            assertEquals(422, refused { questions.saveQuestion(Question(title = "Q", source = card.source, sql = card.sql, chart = card.chart)) }.statusCode)
        }
        // The byte-identical file and the missing questions folder show that each refusal happens
        // before anything is written.
        assertEquals(before, Files.readString(file))
        assertEquals(false, Files.exists(dir.resolve(".wtfcode/data/questions")))
    }
}
