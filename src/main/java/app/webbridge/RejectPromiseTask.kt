package app.webbridge

/**
 * Runs on the main looper: settles the pending JS promise promiseId as failed, with error as its
 * result.
 */
class RejectPromiseTask(
    private val client: PromiseWebViewClient,
    private val promiseId: String,
    private val error: String?
) : Runnable {
    override fun run() {
        client.resolvePromise(promiseId, error, false)
    }
}
