/*
 * Wraps one Couchbase Lite database, opened at construction, holding records with type, docId,
 * data, create and update fields. It offers a save, an update and two queries over those records.
 * Every operation runs inside database.inBatch, and each query collects its matches into a
 * JSONArray with the newest create time first. The companion keeps a lazily built shared instance
 * that setInstance can replace. SaveDocumentsTask, UpdateDataTask, QueryByTypeTask and
 * QueryByDocIdTask write and read the same record layout.
 */
package ads.pages.model

import android.content.Context
import com.couchbase.lite.CouchbaseLite
import com.couchbase.lite.DataSource
import com.couchbase.lite.Database
import com.couchbase.lite.DatabaseConfiguration
import com.couchbase.lite.Expression
import com.couchbase.lite.MutableDictionary
import com.couchbase.lite.MutableDocument
import com.couchbase.lite.Ordering
import com.couchbase.lite.QueryBuilder
import com.couchbase.lite.SelectResult
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

class DocumentStore {

    val database: Database

    companion object {
        private lateinit var instance: DocumentStore

        @Synchronized
        fun create(context: Context): DocumentStore {
            return DocumentStore(context)
        }

        fun setInstance(store: DocumentStore) {
            instance = store
        }

        fun getInstance(context: Context): DocumentStore {
            if (!this::instance.isInitialized)
                instance = create(context)

            return instance
        }
    }

    /**
     * CouchbaseLite.init must run before any Database is constructed, and the database name is
     * fixed, so every instance opens the same store.
     */
    constructor(context: Context) {
        CouchbaseLite.init(context)
        val config = DatabaseConfiguration()
        database = Database("class k.a.d.c.k.p.a", config)
    }

    /**
     * Each input map must hold a String docId, a String type and a Map data; a missing or wrongly
     * typed entry makes the cast throw.
     */
    fun saveDocuments(documents: List<Map<String, Any>>): String {

        database.inBatch {
            for (document in documents) {
                // A docId already in the database is overwritten as a whole, and its create time
                // is reset to now.
                val mutableDocument = MutableDocument(document["docId"] as String)
                val dictData = document["data"] as Map<String, Any>
                val mutableDictionary = MutableDictionary(dictData)

                mutableDocument.setString("type", document["type"] as String)
                mutableDocument.setDictionary("data", mutableDictionary)
                mutableDocument.setString("docId", document["docId"] as String)

                // create and update come from two separate Date() calls, so they can differ by a
                // millisecond; both are epoch milliseconds.
                val createTime = Date().time
                val updateTime = Date().time

                mutableDocument.setLong("create", createTime)
                mutableDocument.setLong("update", updateTime)

                database.save(mutableDocument)
            }
        }

        // Always returns an empty string.
        return ""
    }

    fun queryByType(type: String): JSONArray {
        val result = JSONArray()

        // Rows come back sorted by create, largest first; for example, records created at 200 and
        // 100 yield [record200, record100].
        database.inBatch {
            val queryByType = QueryBuilder.select(SelectResult.all())
                .from(DataSource.database(database))
                .where(Expression.property("type").equalTo(Expression.string(type)))
                .orderBy(Ordering.property("create").descending())

            val rs = queryByType.execute()
            val results = rs.allResults()
            for (r in results) {
                val data = r.toMap()
                // SelectResult.all() nests each document under a single key
                val key = data.keys.elementAt(0)
                // The unchecked cast relies on SelectResult.all() nesting the document's
                // properties as a map under that key.
                val map = data[key] as Map<String, Any>
                result.put(JSONObject(map))
            }
        }

        return result
    }

    /**
     * Replaces the whole data dictionary rather than merging keys, and bumps update while leaving
     * type, docId and create untouched. An unknown docId does nothing and reports nothing.
     */
    fun updateData(docId: String, data: Map<String, Any>) {

        database.inBatch {
            val document = database.getDocument(docId)
            if (document != null) {
                val mutableDictionary = MutableDictionary(data)
                val mutableDocument = document.toMutable()
                mutableDocument.setDictionary("data", mutableDictionary)

                val updateTime = Date().time

                mutableDocument.setLong("update", updateTime)

                database.save(mutableDocument)
            }
        }
    }

    /**
     * Matches the stored docId property rather than the document id itself, and still returns an
     * array, which normally holds zero or one entry.
     */
    fun queryByDocId(docId: String): JSONArray {
        val result = JSONArray()

        database.inBatch {
            val queryByDocIdTask =
                QueryBuilder.select(SelectResult.all()).from(DataSource.database(database))
                    .where(Expression.property("docId").equalTo(Expression.string(docId)))
                    .orderBy(Ordering.property("create").descending())

            val rs = queryByDocIdTask.execute()
            val results = rs.allResults()
            for (r in results) {
                val data = r.toMap()
                val key = data.keys.elementAt(0)
                val map = data[key] as Map<String, Any>
                result.put(JSONObject(map))
            }
        }

        return result
    }
}
