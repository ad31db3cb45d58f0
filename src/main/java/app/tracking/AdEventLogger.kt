package app.tracking

/**
 * Receives ad clicks for extra logging. No implementation is set, so SettingsRepository.adEventLogger
 * stays null.
 */
interface AdEventLogger
