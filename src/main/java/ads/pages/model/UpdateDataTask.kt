/*
 * Runnable that replaces the data dictionary of an existing document and sets its update time to
 * now, leaving type, docId and create unchanged. A docId with no document is skipped silently. The
 * new map is stored whole, so keys absent from it are dropped.
 */
package ads.pages.model

import com.couchbase.lite.Database
import com.couchbase.lite.MutableDictionary
import java.util.Date

class UpdateDataTask : Runnable {

    private val database: Database
    private val docId: String
    private val data: Map<String, Any>

    constructor(ref: Database, id: String, value: Map<String, Any>) {
        database = ref
        docId = id
        data = value
    }

    override fun run() {
        val document = database.getDocument(docId)
        if (document != null) {
            val mutableDictionary = MutableDictionary(data)
            val mutableDocument = document.toMutable()
            mutableDocument.setDictionary("data", mutableDictionary)
            mutableDocument.setLong("update", Date().time)

            database.save(mutableDocument)
        }
    }
}
