/*
 * MavapiAPC's Room database (file mavapi_apc) with the packages table. Room generates
 * APCDatabase_Impl (schema and open helper); packageDao() is not abstract, so Room generates no
 * DAO and it hands out the one hand-written PackageDaoImpl MavapiAPC casts to.
 */
package com.brarilia.mavapi.apc.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import sdk.apc.core.data.db.PackageDao;
import sdk.apc.core.data.db.PackageDaoImpl;
import sdk.apc.core.data.db.PackageRecord;

@Database(entities = {PackageRecord.class}, version = 1, exportSchema = false)
public abstract class APCDatabase extends RoomDatabase {
    private PackageDaoImpl packageDao;

    public synchronized PackageDao packageDao() {
        if (packageDao == null) {
            packageDao = new PackageDaoImpl(this);
        }
        return packageDao;
    }
}
