/*
 * Runnable that looks up a document by id in the given database and deletes it, leaving the
 * database unchanged when no document has that id.
 */
package ads.pages.model

import com.couchbase.lite.Database
import com.couchbase.lite.Document

class DeleteByIdTask : Runnable {

    private val database: Database
    private val docId: String

    constructor(ref: Database, id: String) {
        database = ref
        docId = id
    }

    override fun run() {
        val document: Document? = database.getDocument(docId)
        if (document != null) {
            database.delete(document)
        }
    }
}
