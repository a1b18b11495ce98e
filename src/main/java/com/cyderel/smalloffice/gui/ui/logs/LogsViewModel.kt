/*
 * An empty ViewModel that the logs fragment requests; it holds no state.
 */
package com.cyderel.smalloffice.gui.ui.logs

import androidx.lifecycle.ViewModel

class LogsViewModel : ViewModel()
