/*
 * Sits between the view model and SettingsDAO, building the DAO from the given Context and
 * forwarding reads and writes to it.
 */
package com.cyderel.smalloffice.settings

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class SettingsRepository(ctx: Context) {

    val settingsDAO: SettingsDAO

    init {
        settingsDAO = SettingsDAO(ctx)
    }

    /**
     * Each call reads the store once and wraps the result in a new MutableLiveData, so later saves
     * never reach LiveData already handed out.
     */
    fun getAllSettings(): LiveData<Settings> {
        return MutableLiveData<Settings>(settingsDAO.getAllSettings())
    }

    fun insertSettings(settings: Settings) {
        settingsDAO.insertSettings(settings)
    }

    fun updateSettings(settings: Settings) {
        insertSettings(settings)
    }

}
