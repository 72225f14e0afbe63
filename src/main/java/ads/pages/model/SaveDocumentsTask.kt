/*
 * Runnable that writes each input map as a document whose id is its docId, with type, data, docId
 * and fresh create and update times. DatabaseManager.saveDocuments hands it to Database.inBatch.
 * Each map needs a String docId, a String type and a Map data, or the cast throws and later maps
 * are not saved.
 */
package ads.pages.model

import com.couchbase.lite.Database
import com.couchbase.lite.MutableDictionary
import com.couchbase.lite.MutableDocument
import java.util.Date

class SaveDocumentsTask : Runnable {

    private val documents: List<Map<String, Any>>
    private val database: Database

    constructor(docs: List<Map<String, Any>>, ref: Database) {
        documents = docs
        database = ref
    }

    override fun run() {
        for (document in documents) {
            val mutableDocument = MutableDocument(document["docId"] as String)
            val dictData = document["data"] as Map<String, Any>
            val mutableDictionary = MutableDictionary(dictData)
            mutableDocument.setString("type", document["type"] as String)
            mutableDocument.setDictionary("data", mutableDictionary)
            mutableDocument.setString("docId", document["docId"] as String)
            mutableDocument.setLong("create", Date().time)
            mutableDocument.setLong("update", Date().time)

            // Saving over an existing id replaces that document and resets its create time.
            database.save(mutableDocument)
        }
    }
}
