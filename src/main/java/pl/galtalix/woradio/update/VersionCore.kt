package pl.galtalix.woradio.update

/**
 * The numeric major.minor.patch core of a version name; "0.2.4" and "0.2.4-beta" both give 0.2.4.
 */
data class VersionCore(val major: Int, val minor: Int, val patch: Int) : Comparable<VersionCore> {
    override fun compareTo(other: VersionCore): Int =
        compareValuesBy(this, other, VersionCore::major, VersionCore::minor, VersionCore::patch)

    companion object {
        private val pattern = Regex("""^(\d{1,6})\.(\d{1,6})\.(\d{1,6})(?:[-+].*)?$""")

        fun parse(value: String?): VersionCore? {
            val groups = pattern.matchEntire(value?.trim().orEmpty())?.groupValues ?: return null
            return VersionCore(groups[1].toInt(), groups[2].toInt(), groups[3].toInt())
        }
    }
}
