package app.migration

import s2.i_2

/**
 * Schema change of a database from [startVersion] to [endVersion].
 * Implement [migrate] using the [i_2] handle.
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
    abstract fun migrate(db: i_2)
}
