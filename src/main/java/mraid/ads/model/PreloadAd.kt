package mraid.ads.model

/**
 * An ad to preload: [html] is the offer viewer's URL, which the view posts to.
 */
data class PreloadAd(
    val html: String,
    val holdTimerS: Long,
    val rewardedInfo: RewardedInfo
)

/**
 * Seconds; in the test a reload restarts this page-ready count.
 */
data class RewardedInfo(
    val id: String,
    val rewardToken: String,
    val pageReadyTimeoutS: Long
)
