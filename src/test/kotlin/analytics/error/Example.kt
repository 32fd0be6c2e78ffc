package analytics.error

import com.altatix.analytics.chart.CardChart
import com.altatix.analytics.dashboard.DashboardCard
import com.altatix.analytics.question.Question
import kotlinx.coroutines.runBlocking
import java.nio.file.Path

/**
 * The caller's part: opens the folder named by the first argument, makes a dashboard with one
 * card, saves one question, and prints what reads back from the files under .wtfcode/data.
 */
fun main(args: Array<String>) = runBlocking {
    val settings = AnalyticsSettings(folder = Path.of(args[0]))
    val dashboards = DashboardRepository(settings::root, settings)
    val questions = QuestionStore(settings::root, settings)

    val board = dashboards.createDashboard("Q3 Sales, 2024!")
    dashboards.addCard(
        board.id,
        DashboardCard(
            title = "Revenue by month",
            source = "warehouse",
            sql = "SELECT month, SUM(total) AS revenue FROM orders GROUP BY month",
            chart = CardChart("line", x = "month", y = listOf("revenue")),
        ),
    )
    questions.saveQuestion(
        Question(title = "Top customers", source = "warehouse", sql = "SELECT name FROM customers ORDER BY spend DESC"),
    )

    println("Dashboards: ${dashboards.listDashboards()}")
    println("Cards of ${board.id}: ${dashboards.loadDashboard(board.id).dashboard.cards}")
    println("Questions: ${questions.listSummaries()}")
}
