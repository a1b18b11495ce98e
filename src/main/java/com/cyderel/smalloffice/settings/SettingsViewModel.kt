/*
 * Gives the UI access to settings by building a SettingsRepository on the application context and
 * passing reads and writes straight through to it.
 */
package com.cyderel.smalloffice.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.cyderel.smalloffice.BGSmallOfficeAppKotlin

class SettingsViewModel : ViewModel() {
    private var settingsRepository : SettingsRepository

    init {
        settingsRepository = SettingsRepository(BGSmallOfficeAppKotlin.applicationContext())
        // The returned LiveData is thrown away, so this call only reads the store; observers must
        // call getAllSettings to get their own copy.
        settingsRepository.getAllSettings()
    }

    fun getAllSettings(): LiveData<Settings> {
        return settingsRepository.getAllSettings()
    }

    fun insertSettings(settings: Settings){
        settingsRepository.insertSettings(settings)
    }

    /**
     * Update calls insert, so both take the same save path.
     */
    fun updateSettings(settings: Settings){
        insertSettings(settings)
    }

}
