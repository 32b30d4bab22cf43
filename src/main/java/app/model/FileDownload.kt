package app.model

/**
 * A file the web app asks to save (downloadFile): its content, file name and mime type.
 */
class FileDownload(
    val content: String,
    val fileName: String,
    val mimeType: String
)
