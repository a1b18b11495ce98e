/*
 * PackageDao over the packages table of a Room database. MavapiAPC uses the public database and
 * the two adapters inside its own transactions: insertionAdapter writes whole records (a record
 * with the same packageName is replaced), updateAdapter rewrites records matched by packageName.
 */
package sdk.apc.core.data.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class PackageDaoImpl implements PackageDao {
    /**
     * This order fixes both statements: bindRecord binds values in the same order to parameters 1
     * to 18, so a column added here needs its value at the same position there.
     */
    private static final String COLUMNS = "`packageName`,`versionName`,`versionCode`,`apkPath`,`label`,"
            + "`installer`,`firstInstallTime`,`lastUpdateTime`,`flags`,`minSdkVersion`,`targetSdkVersion`,"
            + "`sha256`,`signatures`,`dexSize`,`fileSize`,`status`,`detection`,`checkedOn`";

    public final RoomDatabase database;
    public final EntityInsertionAdapter<PackageRecord> insertionAdapter;
    public final EntityDeletionOrUpdateAdapter<PackageRecord> updateAdapter;

    public PackageDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<PackageRecord>(database) {
            @Override
            protected String createQuery() {
                // Eighteen placeholders, one for each column in COLUMNS.
                return "INSERT OR REPLACE INTO `packages` (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, PackageRecord pkg) {
                bindRecord(stmt, pkg);
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<PackageRecord>(database) {
            @Override
            protected String createQuery() {
                // replace turns "`packageName`,`versionName`" into "`packageName` =
                // ?,`versionName`", and the trailing " = ?" covers the last column, checkedOn;
                // that makes 18 SET parameters and the WHERE parameter 19.
                return "UPDATE OR ABORT `packages` SET " + COLUMNS.replace("`,", "` = ?,") + " = ? WHERE `packageName` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, PackageRecord pkg) {
                bindRecord(stmt, pkg);
                // Parameter 19 is the WHERE key; binding the same packageName in SET leaves the
                // key as it was.
                stmt.bindString(19, pkg.packageName);
            }
        };
    }

    @Override
    public List<PackageRecord> getAllPackages() {
        List<PackageRecord> records = new ArrayList<>();
        // The loop reads columns by name, so the order SELECT * returns does not matter; an empty
        // table gives an empty list.
        Cursor c = database.query(new SimpleSQLiteQuery("SELECT * FROM `packages`"));
        try {
            while (c.moveToNext()) {
                // The primitive fields of PackageRecord are read straight from the cursor; the
                // boxed ones go through text, number and integer so a NULL column stays null.
                records.add(new PackageRecord(
                        text(c, "packageName"), text(c, "versionName"),
                        c.getInt(c.getColumnIndexOrThrow("versionCode")),
                        text(c, "apkPath"), text(c, "label"), text(c, "installer"),
                        number(c, "firstInstallTime"), number(c, "lastUpdateTime"),
                        integer(c, "flags"),
                        c.getInt(c.getColumnIndexOrThrow("minSdkVersion")),
                        c.getInt(c.getColumnIndexOrThrow("targetSdkVersion")),
                        text(c, "sha256"), text(c, "signatures"),
                        c.getLong(c.getColumnIndexOrThrow("dexSize")),
                        c.getLong(c.getColumnIndexOrThrow("fileSize")),
                        integer(c, "status"), text(c, "detection"), number(c, "checkedOn")));
            }
        } finally {
            // In finally, so a column missing for getColumnIndexOrThrow does not leak the cursor.
            c.close();
        }
        return records;
    }

    private static void bindRecord(SupportSQLiteStatement stmt, PackageRecord pkg) {
        Object[] values = {pkg.packageName, pkg.versionName, pkg.versionCode, pkg.apkPath, pkg.label,
                pkg.installer, pkg.firstInstallTime, pkg.lastUpdateTime, pkg.flags, pkg.minSdkVersion,
                pkg.targetSdkVersion, pkg.sha256, pkg.signatures, pkg.dexSize, pkg.fileSize, pkg.status,
                pkg.detection, pkg.checkedOn};
        // SQLite parameters count from 1, hence i + 1.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                stmt.bindNull(i + 1);
            } else if (values[i] instanceof Number) {
                // The boxed Integer and Long fields, and the autoboxed int and long ones, all take
                // this branch and are bound as 64-bit integers.
                stmt.bindLong(i + 1, ((Number) values[i]).longValue());
            } else {
                // Every other non-null value in the array is a String field.
                stmt.bindString(i + 1, (String) values[i]);
            }
        }
    }

    private static String text(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // getString, getLong and getInt cannot tell NULL from a value, so isNull is checked first;
        // number and integer do the same.
        return c.isNull(i) ? null : c.getString(i);
    }

    private static Long number(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getLong(i);
    }

    private static Integer integer(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getInt(i);
    }
}
