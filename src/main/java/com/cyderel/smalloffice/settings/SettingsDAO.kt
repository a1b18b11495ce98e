/*
 * Reads and writes one Settings object through the SmallOfficeUtilsConstants shared-preferences
 * helpers, using the Context given at construction.
 */
package com.cyderel.smalloffice.settings

import android.content.Context
import com.cyderel.smalloffice.SmallOfficeUtilsConstants

class SettingsDAO(val ctx: Context) {
    fun getAllSettings() :Settings{
            return SmallOfficeUtilsConstants.getSettingsClientFromSharedPreferences(ctx)
    }

    fun insertSettings(settings: Settings) {
        SmallOfficeUtilsConstants.saveSettingsClientInSharedPreferences(ctx, settings)
    }

    /**
     * Update calls insert, so it takes the same save path as a first write.
     */
    fun updateSettings(settings: Settings) {
        insertSettings(settings)
    }
}
