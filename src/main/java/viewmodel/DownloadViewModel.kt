package viewmodel

import app.viewmodel.DialogViewModel

/**
 * The view model of the screens that keep no state of their own.
 */
class DownloadViewModel : DialogViewModel()
