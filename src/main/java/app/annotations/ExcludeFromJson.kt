package app.annotations

/**
 * Classes and fields carrying this are left out of the JSON that createGson reads and writes.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ExcludeFromJson

/**
 * Same effect as ExcludeFromJson.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ExcludeFromJsonAlt
