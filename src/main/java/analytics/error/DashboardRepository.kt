package analytics.error

import com.altatix.analytics.dashboard.CardLayout
import com.altatix.analytics.dashboard.Dashboard
import com.altatix.analytics.dashboard.DashboardCard
import com.altatix.analytics.dashboard.DashboardEdit
import com.altatix.analytics.dashboard.DashboardFile
import com.altatix.analytics.dashboard.DashboardSummary
import java.nio.file.Path
import java.util.UUID

/**
 * Reads and writes dashboards stored under `.wtfcode/data/dashboards`, each with its cards
 * (query + chart spec), filters, and layout.
 */
class DashboardRepository(
    rootPath: () -> Path,
    settings: AnalyticsSettings
) {

    private val store = JsonFileStore(
        directoryProvider = rootPath,
        backend = settings,
        folder = ".wtfcode/data/dashboards",
        type = Dashboard::class.java,
        kindName = "dashboard"
    )

    /** Every dashboard in the store as id, title, and card count, ordered by title ignoring case. */
    suspend fun listDashboards(): List<DashboardSummary> =
        store.readAll().map { kept ->
            DashboardSummary(id = kept.id, title = kept.value.title, cards = kept.value.cards.size)
        }.sortedWith(DashboardTitleComparator())

    /** One dashboard with its id, path, and version. */
    suspend fun loadDashboard(dashboardId: String): DashboardFile =
        store.read(dashboardId).let { loaded ->
            DashboardFile(
                id = loaded.id,
                path = loaded.path,
                version = loaded.version,
                dashboard = loaded.value
            )
        }

    /** A new empty dashboard saved under the trimmed [title]. */
    suspend fun createDashboard(title: String): DashboardFile {
        val cleanTitle = title.trim()
        if (cleanTitle.isEmpty()) {
            throw AnalyticsException(422, "ANALYTICS_REQUEST", "A dashboard needs a name.")
        }
        val dashboard = Dashboard(title = cleanTitle)
        val loaded = store.create(cleanTitle, dashboard)
        return DashboardFile(id = loaded.id, path = loaded.path, version = loaded.version, dashboard = loaded.value)
    }

    /** [card] checked, then appended to a dashboard under a fresh id with a layout from [placeCard]. */
    suspend fun addCard(dashboardId: String, card: DashboardCard): DashboardFile {
        // The card is validated before the dashboard is read, so a bad card throws without
        // touching the store.
        val checked = card.copy(
            title = card.title.trim().ifEmpty { "Untitled" },
            source = AnalyticsRequestValidator.requireConnectionName(card.source, "card"),
            sql = AnalyticsRequestValidator.requireReadOnlySql(card.sql, "card"),
            chart = AnalyticsRequestValidator.validateChart(card.chart, "card")
        )
        return mutateDashboard(dashboardId) { dashboard ->
            val placed = checked.copy(
                id = UUID.randomUUID().toString().take(8),
                layout = placeCard(dashboard.cards, checked.layout)
            )
            dashboard.copy(cards = dashboard.cards + placed)
        }
    }

    /** [card]'s title, chart, and layout replace the card it names on a dashboard. */
    suspend fun updateCard(dashboardId: String, cardId: String, card: DashboardCard): DashboardFile =
        mutateDashboard(dashboardId) { dashboard ->
            if (dashboard.cards.none { it.id == cardId }) {
                // Unlike removeCard, an unknown card id is an error here rather than a no-op.
                throw AnalyticsException(404, "ANALYTICS_NOT_FOUND", "There is no card $cardId on this dashboard.")
            }
            val cards = dashboard.cards.map { existing ->
                if (existing.id != cardId) {
                    existing
                } else {
                    // Source and SQL are kept. A blank title keeps the existing one, and a
                    // non-blank title is stored untrimmed.
                    existing.copy(
                        title = card.title.ifBlank { existing.title },
                        chart = AnalyticsRequestValidator.validateChart(card.chart, "card"),
                        layout = clampLayout(card.layout)
                    )
                }
            }
            dashboard.copy(cards = cards)
        }

    /**
     * The dashboard frame rewritten: a new title, new filters, and repositioned cards. A
     * card's SQL is left as it is.
     */
    suspend fun editDashboard(dashboardId: String, edit: DashboardEdit): DashboardFile =
        mutateDashboard(dashboardId) { dashboard ->
            val title = edit.title?.trim()?.ifEmpty {
                throw AnalyticsException(422, "ANALYTICS_REQUEST", "A dashboard needs a name.")
            } ?: dashboard.title
            // Null keeps the current filters, and an empty list clears them. A blank filter id
            // gets a fresh one, and a blank label falls back to the column.
            val filters = edit.filters?.map { filter ->
                filter.copy(
                    id = filter.id.ifBlank { UUID.randomUUID().toString().take(8) },
                    column = filter.column.trim().ifEmpty {
                        throw AnalyticsException(422, "ANALYTICS_REQUEST", "A filter names the column it narrows.")
                    },
                    label = filter.label.trim().ifEmpty { filter.column.trim() }
                )
            } ?: dashboard.filters
            val cardIds = dashboard.cards.map(DashboardCard::id).toSet()
            // One unknown key rejects the whole edit before any layout is applied; only the first
            // unknown key is named.
            edit.layouts?.keys?.firstOrNull { it !in cardIds }?.let { unknown ->
                throw AnalyticsException(404, "ANALYTICS_NOT_FOUND", "There is no card $unknown on this dashboard.")
            }
            // Cards with no entry in layouts keep their position.
            val cards = dashboard.cards.map { card ->
                edit.layouts?.get(card.id)?.let { card.copy(layout = clampLayout(it)) } ?: card
            }
            dashboard.copy(title = title, cards = cards, filters = filters)
        }

    /** Removes the dashboard from the store. */
    suspend fun deleteDashboard(dashboardId: String) {
        store.delete(dashboardId)
    }

    /** [cardId] dropped from a dashboard; a missing card leaves the cards unchanged. */
    suspend fun removeCard(dashboardId: String, cardId: String): DashboardFile =
        mutateDashboard(dashboardId) { dashboard ->
            dashboard.copy(cards = dashboard.cards.filterNot { it.id == cardId })
        }

    /** [block] applied to the stored dashboard, which is saved and returned with its id, path, and version. */
    private suspend fun mutateDashboard(
        dashboardId: String,
        block: (Dashboard) -> Dashboard
    ): DashboardFile {
        val updated = store.update(dashboardId, block)
        return DashboardFile(id = updated.id, path = updated.path, version = updated.version, dashboard = updated.value)
    }

    /** A layout clamped to the 12-column grid: on-grid x, y at least zero, width and height from 1 to 12. */
    private fun clampLayout(layout: CardLayout): CardLayout {
        // Width is clamped first so x can be capped at 12 - w and the card never runs past column
        // 12; x = 10 with w = 5 becomes x = 7.
        val w = layout.w.coerceIn(1, 12)
        return CardLayout(
            x = layout.x.coerceIn(0, 12 - w),
            y = layout.y.coerceAtLeast(0),
            w = w,
            h = layout.h.coerceIn(1, 12)
        )
    }

    companion object {

        /**
         * Places [layout] right of the last card (by row, then column) when it still fits on the
         * 12-column grid, and otherwise at x = 0 below every card.
         */
        fun placeCard(cards: List<DashboardCard>, layout: CardLayout): CardLayout {
            val w = layout.w.coerceIn(1, 12)
            val h = layout.h.coerceAtLeast(1)
            // The last card is the one with the greatest y, ties broken by the greatest x. With no
            // cards, the new one goes at the origin.
            val lastCard = cards.maxWithOrNull(compareBy({ it.layout.y }, { it.layout.x }))
                ?: return CardLayout(x = 0, y = 0, w = w, h = h)
            val nextColumn = lastCard.layout.x + lastCard.layout.w
            // For example, if the last card has x = 6 and w = 4, nextColumn is 10. A card with w =
            // 2 fits there, but one with w = 3 (10 + 3 > 12) drops to a new row.
            return if (nextColumn + w <= 12) {
                CardLayout(x = nextColumn, y = lastCard.layout.y, w = w, h = h)
            } else {
                // The new row starts below the lowest bottom edge of all cards, not just the last
                // one, so a taller card in an earlier row is not overlapped.
                CardLayout(x = 0, y = cards.maxOf { it.layout.y + it.layout.h }, w = w, h = h)
            }
        }
    }
}
