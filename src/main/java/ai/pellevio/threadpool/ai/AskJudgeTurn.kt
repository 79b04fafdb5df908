package ai.pellevio.threadpool.ai

/** One earlier turn of an Ask conversation ("user" or "assistant"). */
data class AskJudgeTurn(val role: String, val text: String)
