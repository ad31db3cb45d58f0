package app.migration

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Listener for migration steps; the default body lets implementers skip the hook.
 */
interface MigrationListener {

    /**
     * Hook called with the database of a migration step; does nothing by default.
     *
     * @param db handle of the database being migrated.
     */
    fun onPreMigrate(db: SupportSQLiteDatabase) {}
}
