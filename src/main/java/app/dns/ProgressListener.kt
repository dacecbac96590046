package app.dns

/**
 * Callbacks of DownloadUtil.downloadFile. They run on OkHttp's threads.
 */
interface ProgressListener {
    fun onProgress(read: Long, total: Long, percent: Long, done: Boolean)

    fun onSuccess(path: String)

    fun onError(code: Int)
}
