package ai.pellevio.threadpool.ai

/** One retrieved topic as the Ask judge sees it. */
data class AskJudgeCard(
    val id: String,
    val title: String,
    val summary: String,
    val entityKeys: List<String>,
    val people: List<String>,
    val statements: List<Map<String, String>>,
    val sources: List<Map<String, String>>,
    val threads: List<Map<String, String>>
)
