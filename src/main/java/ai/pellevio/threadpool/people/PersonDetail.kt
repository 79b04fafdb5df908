/*
 * Holds a person's name, optional id and three grouped lists of topic rows.
 */
package ai.pellevio.threadpool.people

data class PersonDetail(
    val id: String?,
    val displayName: String,
    val needsMe: List<PersonTopicItem>,
    val blockingMe: List<PersonTopicItem>,
    val participated: List<PersonTopicItem>,
)
