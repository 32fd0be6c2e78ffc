/*
 * Exercises DashboardRepository on a fresh temporary folder: listing, loading, creating, adding,
 * updating and removing cards, editing and deleting. Each failure must carry the right status
 * code. Also defines refused and card, helpers used by the other test files in this package.
 */
package analytics.error

import com.altatix.analytics.chart.CardChart
import com.altatix.analytics.dashboard.CardLayout
import com.altatix.analytics.dashboard.DashboardCard
import com.altatix.analytics.dashboard.DashboardEdit
import com.altatix.analytics.dashboard.DashboardFilter
import com.altatix.analytics.dashboard.DashboardSummary
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

/** The [AnalyticsException] that [block] throws. */
fun refused(block: suspend () -> Unit): AnalyticsException = assertFailsWith { runBlocking { block() } }

/**
 * The defaults give a card that passes validation: one SELECT, a non-blank source and a bar chart.
 * Tests then vary only the layout or the SQL.
 */
fun card(layout: CardLayout = CardLayout(), sql: String = "SELECT 1") =
    DashboardCard(title = "Card", source = "warehouse", sql = sql, chart = CardChart("bar"), layout = layout)

class DashboardRepositoryTest {
    @TempDir
    lateinit var dir: Path

    // Lazy for the same @TempDir reason. settings::root is passed rather than a path, so the
    // folder is looked up at each call.
    private val repository by lazy {
        val settings = AnalyticsSettings(folder = dir)
        DashboardRepository(settings::root, settings)
    }

    @Test
    fun `lists by title ignoring case with card counts and skips files of another shape`() = runBlocking {
        val beta = repository.createDashboard("beta")
        repository.createDashboard("Alpha")
        repository.addCard(beta.id, card())
        // A JSON array in the dashboards folder must be skipped rather than break the listing. The
        // path also shows where dashboard files are kept.
        Files.writeString(dir.resolve(".wtfcode/data/dashboards/other.json"), "[1, 2]")

        // Each summary holds the id, the title as written and the card count. beta has 1 card from
        // the single addCard.
        assertEquals(listOf(DashboardSummary("alpha", "Alpha", 0), DashboardSummary("beta", "beta", 1)), repository.listDashboards())
    }

    @Test
    fun `loads one dashboard and refuses unknown and malformed ids`() = runBlocking {
        repository.createDashboard("Sales")

        val loaded = repository.loadDashboard("sales")
        assertEquals(".wtfcode/data/dashboards/sales.json", loaded.path)
        assertEquals("Sales", loaded.dashboard.title)
        // An unknown id gives 404 with code ANALYTICS_NOT_FOUND. An id with uppercase letters and
        // an underscore gives 400 instead.
        assertEquals(404 to "ANALYTICS_NOT_FOUND", refused { repository.loadDashboard("nope") }.let { it.statusCode to it.code })
        assertEquals(400, refused { repository.loadDashboard("Bad_Id") }.statusCode)
    }

    @Test
    fun `creates under a trimmed title and a free slug id`() = runBlocking {
        // The title is trimmed, lowercased and stripped of punctuation, with spaces turned into
        // hyphens: "Q3 Sales, 2024!" becomes q3-sales-2024. A second dashboard with the same title
        // takes the suffix -2.
        val first = repository.createDashboard("  Q3 Sales, 2024!  ")
        assertEquals("q3-sales-2024", first.id)
        assertEquals("Q3 Sales, 2024!", first.dashboard.title)
        assertEquals("q3-sales-2024-2", repository.createDashboard("Q3 Sales, 2024!").id)
        assertEquals(422, refused { repository.createDashboard("   ") }.statusCode)
    }

    @Test
    fun `adds cards right of the last card, then below every card`() = runBlocking {
        val id = repository.createDashboard("Board").id
        repository.addCard(id, card(CardLayout(w = 6, h = 5)))
        repository.addCard(id, card(CardLayout(w = 6, h = 2)))
        val cards = repository.addCard(id, card(CardLayout(w = 4, h = 3))).dashboard.cards

        // Trace: the 6x5 card sits at (0,0) and the 6x2 card fits to its right at x=6. The 4-wide
        // card would start at x=12, so it drops below the tallest card, to y=5. The expected
        // values fit a grid 12 columns wide.
        assertEquals(listOf(CardLayout(0, 0, 6, 5), CardLayout(6, 0, 6, 2), CardLayout(0, 5, 4, 3)), cards.map { it.layout })
        assertEquals(3, cards.map { it.id }.toSet().size)
    }

    @Test
    fun `updates a card's title, chart and clamped layout and keeps its query`() = runBlocking {
        val id = repository.createDashboard("Board").id
        val added = repository.addCard(id, card(sql = "SELECT 2")).dashboard.cards.single()

        // Expected result: the blank title is ignored and the SQL stays SELECT 2. Only the chart
        // and the layout change. The layout is clamped: y -1 becomes 0, h 20 becomes 12, and x 10
        // becomes 7 so that 7+5 stays within 12.
        val update = DashboardCard(title = " ", sql = "SELECT 3", chart = CardChart("pie"), layout = CardLayout(x = 10, y = -1, w = 5, h = 20))
        val updated = repository.updateCard(id, added.id, update).dashboard.cards.single()
        assertEquals(added.copy(chart = CardChart("pie"), layout = CardLayout(7, 0, 5, 12)), updated)
        assertEquals(404, refused { repository.updateCard(id, "missing", update) }.statusCode)
    }

    @Test
    fun `edits title, filters and layouts`() = runBlocking {
        val id = repository.createDashboard("Board").id
        val cardId = repository.addCard(id, card()).dashboard.cards.single().id

        val edited = repository.editDashboard(
            id,
            DashboardEdit(title = " Renamed ", filters = listOf(DashboardFilter(column = " region ")), layouts = mapOf(cardId to CardLayout(x = 2))),
        ).dashboard
        assertEquals("Renamed", edited.title)
        assertEquals(CardLayout(x = 2), edited.cards.single().layout)
        val filter = edited.filters.single()
        // The label defaults to the trimmed column, and an id is filled in.
        assertEquals("region" to "region", filter.column to filter.label)
        assertFalse(filter.id.isBlank())
        // An edit with no filters leaves the existing filters as they are.
        assertEquals(edited.filters, repository.editDashboard(id, DashboardEdit()).dashboard.filters)
        // A filter with no column is refused with 422. A layout for a card id that does not exist
        // gives 404.
        assertEquals(422, refused { repository.editDashboard(id, DashboardEdit(filters = listOf(DashboardFilter()))) }.statusCode)
        assertEquals(404, refused { repository.editDashboard(id, DashboardEdit(layouts = mapOf("missing" to CardLayout()))) }.statusCode)
    }

    @Test
    fun `removes one card and leaves the cards for an unknown one`() = runBlocking {
        val id = repository.createDashboard("Board").id
        repository.addCard(id, card())
        val cards = repository.addCard(id, card()).dashboard.cards

        // Removing an unknown card is not an error: the cards come back unchanged.
        assertEquals(cards, repository.removeCard(id, "missing").dashboard.cards)
        assertEquals(cards.drop(1), repository.removeCard(id, cards[0].id).dashboard.cards)
    }

    @Test
    fun `deletes the dashboard's file`() = runBlocking {
        val created = repository.createDashboard("Board")
        repository.deleteDashboard(created.id)

        // After the delete, the file is gone and loading the id gives 404.
        assertFalse(Files.exists(dir.resolve(created.path)))
        assertEquals(404, refused { repository.loadDashboard(created.id) }.statusCode)
    }
}
