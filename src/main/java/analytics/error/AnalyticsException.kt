package analytics.error

/**
 * A thrown error that carries a status code and an error code alongside its message.
 */
class AnalyticsException(
    val statusCode: Int,
    val code: String,
    override val message: String,
) : RuntimeException(message) {

    /**
     * Shared factories keep each common failure's status, code and message identical wherever it
     * is thrown.
     */
    companion object {
        /** The 409 failure raised when a call needs a folder to be open first. */
        fun folderNotOpen(): AnalyticsException = AnalyticsException(
            409,
            "ANALYTICS_REQUEST",
            "Open a folder first: questions and dashboards are files in it.",
        )
    }
}
