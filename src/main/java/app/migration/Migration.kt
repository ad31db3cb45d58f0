package app.migration

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Schema change of a database from [startVersion] to [endVersion].
 * Implement [migrate] using the [SupportSQLiteDatabase] handle.
 */
abstract class Migration(
    /** Version this migration starts from. */
    @JvmField val startVersion: Int,

    /** Version this migration ends at. */
    @JvmField val endVersion: Int
) {

    /**
     * Applies the schema / data transformation against the supplied
     * database.
     */
    abstract fun migrate(db: SupportSQLiteDatabase)
}
