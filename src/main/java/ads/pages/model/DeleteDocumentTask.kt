/*
 * Does the same lookup-then-delete as DeleteByIdTask, but reaches the database through a
 * DocumentStore; an id with no document does nothing.
 */
package ads.pages.model

import com.couchbase.lite.Document

class DeleteDocumentTask : Runnable {

    private val store: DocumentStore
    private val docId: String

    constructor(st: DocumentStore, doc: String) {
        store = st
        docId = doc
    }

    override fun run() {
        val document: Document? = store.database.getDocument(docId)
        if (document != null) {
            store.database.delete(document)
        }
    }
}
