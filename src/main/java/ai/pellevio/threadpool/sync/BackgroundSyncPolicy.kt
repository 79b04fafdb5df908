package ai.pellevio.threadpool.sync

/**
 * Logic for when background index sync should run.
 */
object BackgroundSyncPolicy {

    /**
     * Every condition must hold; an empty space list blocks sync even with a session.
     */
    fun canRunSync(
        backgroundIngestEnabled: Boolean,
        waitingForSibling: Boolean,
        hasSession: Boolean,
        spaceIds: List<String>,
    ): Boolean =
        backgroundIngestEnabled &&
            !waitingForSibling &&
            hasSession &&
            spaceIds.isNotEmpty()

    /**
     * True when any space is not yet unlocked; an empty space list gives false.
     */
    fun isWaitingForSibling(spaceIds: List<String>, unlockedSpaceIds: Set<String>): Boolean =
        spaceIds.any { it !in unlockedSpaceIds }

    /** Silent-push kinds that should trigger an immediate background sync wake. */
    fun handlesPushKind(kind: String?): Boolean =
        kind == "index_sync" || kind == "sibling_provision"
}
