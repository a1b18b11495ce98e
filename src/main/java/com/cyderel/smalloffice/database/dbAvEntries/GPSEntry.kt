/*
 * One location fix as stored in gps_locations_list: when it was taken, its accuracy in meters,
 * its coordinates, the provider that gave it and the id of the tracking request it answers.
 */
package com.cyderel.smalloffice.database.dbAvEntries

import java.util.Date

class GPSEntry(
        var date: Date = Date(),
        var accuracy: Float = 0f,
        var latitude: Double = 0.0,
        var longitude: Double = 0.0,
        var provider: String? = null,
        var trackID: String? = null
)
