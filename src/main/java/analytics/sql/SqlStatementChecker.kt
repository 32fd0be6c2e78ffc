package analytics.sql

import com.altatix.datasource.query.StatementKind
import net.sf.jsqlparser.parser.CCJSqlParserUtil
import net.sf.jsqlparser.statement.alter.Alter
import net.sf.jsqlparser.statement.create.index.CreateIndex
import net.sf.jsqlparser.statement.create.table.CreateTable
import net.sf.jsqlparser.statement.create.view.CreateView
import net.sf.jsqlparser.statement.drop.Drop
import net.sf.jsqlparser.statement.select.Select
import java.util.concurrent.Executors

/** Tells what one SQL statement does. The SQL is only parsed: it is never run or rewritten. */
object SqlStatementChecker {

    /** What [check] found the statement to be. */
    class Checked(val kind: StatementKind)

    /**
     * The kind of the single statement in [sql]: READ for a SELECT (WITH and UNION included).
     * Text that does not parse, or that holds other than one statement, throws.
     */
    fun check(sql: String): Checked {
        // parse() would read the first statement and drop the rest, so every statement is read.
        // The parser's own executor is left running when parsing throws, so this one is always shut down.
        val executor = Executors.newSingleThreadExecutor()
        val statements = try {
            CCJSqlParserUtil.parseStatements(sql, executor, null)
        } finally {
            executor.shutdown()
        }
        val statement = statements?.singleOrNull()
            ?: throw IllegalArgumentException("Expected one SQL statement, found ${statements?.size ?: 0}.")
        val kind = when (statement) {
            is Select -> StatementKind.READ
            is CreateTable, is CreateView, is CreateIndex, is Alter, is Drop -> StatementKind.SCHEMA
            else -> StatementKind.WRITE
        }
        return Checked(kind)
    }
}
