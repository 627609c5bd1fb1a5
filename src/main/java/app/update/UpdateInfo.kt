package app.update

/**
 * UpdateDownloader and the update steps of app.dispatch.TaskRunnable (kinds 11 to 13) name the
 * download task UpdateInfo; it is UpdateTask.
 */
typealias UpdateInfo = UpdateTask
