package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.ask.AskRank

/**
 * 회의산출물 검색 정책. 질문 정규화·융합 랭킹은 [AskRank] 를 공유한다.
 *
 * 노이즈 필터: 풀 안에 **티켓 매칭** 후보가 있으면 cosine 이 바닥 미만이어도 떨구지 않는다.
 * 티켓 매칭이 없고 cosine 이 바닥 미만인 후보는 걸러진다.
 */
object MeetingRetrieve {
    const val RETRIEVE_K = 8
    const val SEND_IDS = 3

    /** 노이즈 바닥. 티켓 매칭이 없는 후보는 cosine 이 이 값 이상이어야 남는다. */
    const val RETRIEVE_FLOOR = 0.74

    /**
     * 풀 2트랙 조립·중복제거. (1) 티켓 매칭 hit 전부 — 풀 크기에 밀리지 않게.
     * (2) 코사인 top retrieveK. topicId 기준으로 먼저 나온 것만 남긴다 (바닥 필터 없음).
     */
    fun buildPool(
        question: String,
        hits: List<MeetingIndexHit>,
        retrieveK: Int = RETRIEVE_K
    ): List<MeetingIndexHit> {
        val byCosine = hits.sortedByDescending { it.cosine }
        val variants = listOf(question, question.uppercase())
        // 티켓 키는 대소문자 구분 없이 비교한다.
        val tickets = AskRank.ticketEntityKeys(variants).map { it.lowercase() }.toSet()
        val topK = byCosine.take(retrieveK)
        val ticketBearing = byCosine.filter { it.entityKeys.any { k -> k.lowercase() in tickets } }
        return (ticketBearing + topK).distinctBy { it.topicId }
    }

    fun candidates(
        question: String,
        hits: List<MeetingIndexHit>,
        retrieveK: Int = RETRIEVE_K,
        sendIds: Int = SEND_IDS
    ): Pair<List<String>, Map<String, Double>> {
        val variants = listOf(question, question.uppercase())
        // 티켓 키는 대소문자 구분 없이 비교한다 (buildPool 과 동일).
        val tickets = AskRank.ticketEntityKeys(variants).map { it.lowercase() }.toSet()
        val pooled = buildPool(question, hits, retrieveK).filter {
            it.cosine >= RETRIEVE_FLOOR || it.entityKeys.any { key -> key.lowercase() in tickets }
        }
        return AskRank.askCandidates(question, pooled.map { it.toAskHit() }, pooled.size, sendIds)
    }
}
