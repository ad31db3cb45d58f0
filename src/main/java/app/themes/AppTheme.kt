package app.themes

/**
 * The pad themes: the colour of the pad buttons and of the screen behind them. Premium themes are
 * locked without a purchase. PREF_CURRENT_THEME stores the enum name.
 */
enum class AppTheme(
    val id: Int,
    private val label: String,
    val padColor: Int,
    val backgroundColor: Int,
    val isPremium: Boolean,
    val imageRes: Int? = null,
) {
    /**
     * The id is kept apart from the stored enum name: reordering constants keeps the saved theme,
     * but renaming one brings back DEFAULT. toInt turns each ARGB literal, too large for Int, into
     * the negative colour value.
     */
    DEFAULT(0, "Classic", 0xFF6E6E8C.toInt(), 0xFF22222E.toInt(), false),
    NEON(1, "Neon", 0xFF00E5FF.toInt(), 0xFF0D0221.toInt(), true),
    RETRO(2, "Retro", 0xFFB23A48.toInt(), 0xFFD8D4C8.toInt(), true),
    FOREST(3, "Forest", 0xFF3E8E41.toInt(), 0xFF14261A.toInt(), true);

    /** The name analytics records the theme under. */
    val key: String get() = trackingName()

    fun displayName(): String = label

    /**
     * The lowercased enum name, so NEON gives "neon"; renaming a constant changes its analytics
     * name.
     */
    fun trackingName(): String = name.lowercase()

    fun getThemeName(): String = trackingName()

    companion object {
        /** An unknown or missing name gives DEFAULT. */
        fun fromName(name: String?): AppTheme = values().firstOrNull { it.name == name } ?: DEFAULT

        /** PREF_CURRENT_THEME holds the enum name, so this is fromName. */
        fun fromKey(key: String?): AppTheme = fromName(key)
    }
}
