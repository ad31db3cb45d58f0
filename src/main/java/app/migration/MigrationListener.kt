package app.migration

import s2.i_2

/**
 * Listener for migration steps; the default body lets implementers skip the hook.
 */
interface MigrationListener {

    /**
     * Hook called with the database of a migration step; does nothing by default.
     *
     * @param db handle of the database being migrated.
     */
    fun onPreMigrate(db: i_2) {}
}
