package ai.pellevio.threadpool.api

/**
 * 人物カタログの 1 人ぶんの行（要対応/対応待ち/参加/トピック数・最終やりとり・platforms の集計値）。
 */
data class PersonCatalogRow(
    val displayName: String,
    val personId: String?,
    val needsMeCount: Int,
    val blockingMeCount: Int,
    val participatedCount: Int,
    val topicCount: Int,
    val lastInteraction: String?,
    val platforms: List<String>
)
