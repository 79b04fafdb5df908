package ai.pellevio.threadpool

// Declared beside AppViewModel and used by nothing; its three field types are plain classes below.
data class EvidenceEditorState(
    val evidence: EvidenceRow,
    val notes: List<EvidenceNoteRow>,
    val importance: List<EvidenceImportanceRow>
)

/**
 * These hold no fields, so EvidenceEditorState equality compares them by identity.
 */
class EvidenceRow

class EvidenceNoteRow

class EvidenceImportanceRow
