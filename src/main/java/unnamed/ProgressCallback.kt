package unnamed

/** Progress from 0 to 100 and the message to show and log, as PayloadExtractor reports them. */
typealias ProgressCallback = (Int, String) -> Unit
