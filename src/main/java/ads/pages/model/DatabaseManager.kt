/*
 * Keeps one Couchbase Lite Database per id string. Each database is opened on first request and
 * reused after that, and batched saves run through SaveDocumentsTask inside Database.inBatch. The
 * companion holds a shared instance that is created lazily. setInstance can replace that instance,
 * and getInstance builds one only when none has been set.
 */
package ads.pages.model

import android.content.Context
import com.couchbase.lite.CouchbaseLite
import com.couchbase.lite.Database
import com.couchbase.lite.DatabaseConfiguration
import java.util.HashMap

class DatabaseManager {

    /**
     * Cache keyed by dbId whose entries are never removed, so each id opens its database once per
     * manager.
     */
    private val databases: HashMap<String, Database>

    companion object {
        private lateinit var instance: DatabaseManager

        @Synchronized
        fun create(context: Context): DatabaseManager {
            return DatabaseManager(context)
        }

        fun setInstance(manager: DatabaseManager) {
            instance = manager
        }

        fun getInstance(context: Context): DatabaseManager {
            if (!this::instance.isInitialized)
                instance = create(context)

            return instance
        }
    }

    constructor(context: Context) {
        databases = HashMap()
        CouchbaseLite.init(context)
    }

    fun getDatabase(dbId: String): Database {
        var db = databases[dbId]
        if (db == null) {
            val config = DatabaseConfiguration()
            db = Database(dbId, config)
            databases[dbId] = db
        }

        return db
    }

    fun saveDocuments(dbId: String, documents: List<Map<String, Any>>): String {
        val db = getDatabase(dbId)
        db.inBatch(
            SaveDocumentsTask(
                documents,
                db
            )
        )
        // Always returns an empty string, so a failure inside the batch surfaces as a thrown
        // exception rather than through this value.
        return ""
    }

}
