// Stand-in for the app's backend (server functions reacting to database writes), which can't be had here. It runs
// beside the in-memory Realtime Database and Firestore stand-ins, which start it: it watches their data as a client,
// on the main looper like the app's listeners, and writes, only where it changed, what the app reads and never
// writes itself: the user search index, share requests in the invited user's inbox, the sharings they answer, each
// member's copy of a shared animal and of its works, and the market stats of the published ads.
package backend

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import java.text.Normalizer
import java.util.Date

object AppBackend {
    private val workFields = mapOf(
        "trainings" to listOf("startTimestamp", "duration", "type", "typeOther", "periodicity", "periodicityEndTimestamp"),
        "cares" to listOf("worker", "startTimestamp", "type", "typeOther", "recallTimestamp", "localNotificationDelay"))

    @JvmStatic
    fun start(database: FirebaseDatabase) {
        database.getReference("").addValueEventListener(DatabaseFunctions(database))
    }

    @JvmStatic
    fun start(firestore: FirebaseFirestore) {
        firestore.collection("market").addSnapshotListener { ads, _ -> writeMarketStats(firestore, ads!!.documents) }
    }

    /** Called by the auth stand-in when an account is deleted. */
    @JvmStatic
    fun accountDeleted(uid: String) {
        FirebaseDatabase.getInstance().getReference("usersIndex/$uid").removeValue()
    }

    // market_stats/stats: the ranges of birth dates and prices, and the countries, of the ads on the market now.
    private fun writeMarketStats(firestore: FirebaseFirestore, documents: List<com.google.firebase.firestore.DocumentSnapshot>) {
        val now = Date()
        val ads = documents.filter { it.getString("status") == "published" && it.getDate("publication.ends_at")?.after(now) == true }
        val births = ads.mapNotNull { it.getTimestamp("animal.birthdate") }
        val prices = ads.mapNotNull { it.get("price") as? Map<*, *> }.filter { it["euro_estimated"] is Number }
            .sortedBy { (it["euro_estimated"] as Number).toDouble() }.map { mapOf("amount" to it["amount"], "currency" to it["currency"]) }
        val stats = mapOf("birthdate_min" to births.minOrNull(), "birthdate_max" to births.maxOrNull(),
            "price_min" to prices.firstOrNull(), "price_max" to prices.lastOrNull(),
            "unique_countries" to ads.mapNotNull { it.getString("location.country") }.distinct().sorted().takeIf { it.isNotEmpty() })
        val document = firestore.collection("market_stats").document("stats")
        val current = document.get().result
        if (stats.all { (field, value) -> current.get(field) == value }) return
        if (ads.isEmpty()) document.delete() else document.set(stats.filterValues { it != null })
    }

    private class DatabaseFunctions(private val database: FirebaseDatabase) : ValueEventListener {
        private var before: DataSnapshot? = null

        override fun onCancelled(error: DatabaseError) {}

        override fun onDataChange(after: DataSnapshot) {
            val before = before
            this.before = after
            val updates = LinkedHashMap<String, Any?>()
            fun value(path: String) = after.child(path).value
            fun exists(path: String) = after.child(path).exists()
            fun changed(path: String) = before?.child(path)?.value != value(path)
            fun set(path: String, value: Any?) { if (value(path) != value) updates[path] = value }
            fun keys(path: String) = (listOfNotNull(before, after).flatMap { it.child(path).children.map { c -> c.key!! } }).toSet()
            fun members(tree: DataSnapshot?, animal: String) =
                listOf("owner", "sharings").flatMap { tree?.child("animals/$animal/profile/access/$it")?.children?.map { c -> c.key!! }.orEmpty() }.toSet()

            for (uid in keys("users")) {
                // The user search index follows each profile: names trimmed, and lower-cased without accents for the search.
                val profile = "users/$uid/profile"
                if (changed(profile)) set("usersIndex/$uid", if (!exists(profile)) null else {
                    val first = (value("$profile/firstName") as? String)?.trim().orEmpty()
                    val last = (value("$profile/lastName") as? String)?.trim().orEmpty()
                    mapOf("id" to uid, "firstName" to first, "lastName" to last, "admin" to (value("$profile/admin") ?: false),
                        "name" to Normalizer.normalize("$first $last".trim().lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), ""))
                })
                // An answer to a share request: accepted makes the user a sharer; either way the animal's request ends.
                for (animal in keys("users/$uid/requests")) {
                    val status = "users/$uid/requests/$animal/status"
                    val request = "animals/$animal/profile/access/requests/$uid"
                    if (!changed(status) || !exists(request) || value(status) !in listOf("accepted", "rejected")) continue
                    if (value(status) == "accepted") set("animals/$animal/profile/access/sharings/$uid", mapOf(
                        "profile" to mapOf("firstName" to value("$profile/firstName"), "lastName" to value("$profile/lastName")),
                        "permissions" to value("$request/permissions")))
                    set(request, null)
                }
            }

            for (animal in keys("animals")) {
                val profile = "animals/$animal/profile"
                // Each request on the animal stands in the invited user's inbox, with the animal's name, photo and owner.
                for (uid in keys("$profile/access/requests")) {
                    val request = "$profile/access/requests/$uid"
                    val inbox = "users/$uid/requests/$animal"
                    if (!changed(request) && !changed("$profile/name") && !changed("$profile/mainPhoto") && !changed("$profile/access/owner")) continue
                    if (!exists(request)) { set(inbox, null); continue }
                    set("$inbox/permissions", value("$request/permissions"))
                    set("$inbox/profile", mapOf("name" to value("$profile/name"), "mainPhoto" to value("$profile/mainPhoto"),
                        "access" to mapOf("owner" to value("$profile/access/owner"))).filterValues { it != null })
                    if (!exists("$inbox/status")) set("$inbox/status", "waiting")
                }
                val membersBefore = members(before, animal)
                val members = members(after, animal)
                // The owner's and every sharer's entry keep the animal's name, photo, species and status.
                if (exists(profile) && (changed(profile) || members.any { changed("users/$it/animals/$animal") })) {
                    for (uid in members) if (exists("users/$uid/animals/$animal"))
                        for (field in listOf("name", "mainPhoto", "species", "speciesOther", "status"))
                            set("users/$uid/animals/$animal/profile/$field", value("$profile/$field"))
                }
                // A sharer's entry takes the sharing's permissions, and goes with the sharing.
                for (uid in keys("$profile/access/sharings")) {
                    val sharing = "$profile/access/sharings/$uid"
                    if (!exists(sharing)) set("users/$uid/animals/$animal", null)
                    else if (changed("$sharing/permissions") && exists("users/$uid/animals/$animal"))
                        set("users/$uid/animals/$animal/permissions", value("$sharing/permissions"))
                }
                // A removed animal leaves no user's entry.
                if (!exists("animals/$animal")) for (uid in keys("users")) if (exists("users/$uid/animals/$animal")) set("users/$uid/animals/$animal", null)
                // Works: each member has a copy of each of the animal's trainings and cares, in the shape the forms write.
                for ((kind, fields) in workFields) {
                    if (!changed("animals/$animal/$kind") && !changed("$profile/name") && members == membersBefore) continue
                    val works = after.child("animals/$animal/$kind").children.map { it.key!! }.toSet()
                    val worksBefore = before?.child("animals/$animal/$kind")?.children?.map { it.key!! }.orEmpty()
                    for (uid in membersBefore) for (id in worksBefore) if (uid !in members || id !in works) set("users/$uid/$kind/$id", null)
                    for (uid in members) for (id in works) set("users/$uid/$kind/$id", fields.associateWith { value("animals/$animal/$kind/$id/$it") }
                        .plus("animal" to mapOf(animal to mapOf("profile" to mapOf("name" to value("$profile/name")).filterValues { it != null })))
                        .filterValues { it != null })
                }
            }
            if (updates.isNotEmpty()) database.getReference("").updateChildren(updates)
        }
    }
}
