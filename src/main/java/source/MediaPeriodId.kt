/*
 * -1 means content; any other index, 0 included, marks an ad.
 */
package source

/**
 * Identifies a period by [periodUid]; an ad period also has an ad group.
 */
data class MediaPeriodId(val periodUid: Any?, val adGroupIndex: Int = -1) {
    fun isAd() = adGroupIndex != -1
}
