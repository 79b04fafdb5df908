package ai.pellevio.threadpool.google

const val EMAIL_STRIKE_LIMIT = 3
