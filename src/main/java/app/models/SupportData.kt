package app.models

/**
 * Details a support e-mail can attach; sendSupportEmail records them as JSON in a Crashlytics key.
 */
class SupportData
