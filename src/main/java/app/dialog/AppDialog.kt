package app.dialog

/**
 * The PIN flows' name for the progress dialog.
 */
typealias AppDialog = app.dialogs.ProgressDialog
