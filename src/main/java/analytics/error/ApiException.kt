package analytics.error

/** A failure of the open folder's files, carrying the HTTP-style status that callers map to their own errors. */
class ApiException(
    val statusCode: Int,
    override val message: String,
) : RuntimeException(message)
