package ai.pellevio.threadpool.meeting
