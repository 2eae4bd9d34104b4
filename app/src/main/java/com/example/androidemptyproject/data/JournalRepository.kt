/*
 * Wraps AppDatabase so screens never call Room directly. Simple reads and counts go straight to
 * one DAO, while writes that touch several tables run inside db.withTransaction, so a trip and its
 * catches change together or not at all. Most save methods share one rule: id 0 means insert and
 * any other id means update, and either way they return the row id. summary builds on
 * loadJournalBundle.
 */
package com.example.androidemptyproject.data

import androidx.room.withTransaction
import com.example.androidemptyproject.data.local.AppDatabase
import com.example.androidemptyproject.data.local.BaitExperimentEntity
import com.example.androidemptyproject.data.local.BaitObservationEntity
import com.example.androidemptyproject.data.local.BaitRecipeEntity
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.GearCheckEntity
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.data.local.TripWithCatches

/** 日志数据的统一入口：出钓、鱼获、钓点、配方、装备、实验与各类笔记 */
class JournalRepository(private val db: AppDatabase) {

    /**
     * Raw DAOs for tables with no wrapper methods here; callers use the DAO interfaces directly.
     */
    fun readProgressDao() = db.readProgressDao()
    fun rigSetupDao() = db.rigSetupDao()
    fun seaNoteDao() = db.seaNoteDao()
    fun tideNoteDao() = db.tideNoteDao()
    fun dailyQuizDao() = db.dailyQuizDao()
    fun chartPinDao() = db.chartPinDao()
    fun favoriteDao() = db.favoriteDao()

    /** Every trip, newest first, with its catches keyed by trip id. */
    suspend fun loadJournalBundle(): JournalDataBundle {
        val trips = db.tripDao().getAll()
        // Catches are fetched in one query and grouped in memory, so a trip with no catches has no
        // key in the map rather than an empty list.
        return JournalDataBundle(trips, db.catchDao().getAll().groupBy { it.tripId })
    }

    /** endedOnly keeps the ended trips; otherwise drafts too. Newest first either way. */
    suspend fun getTrips(endedOnly: Boolean): List<TripEntity> =
        if (endedOnly) db.tripDao().byStatus("ended") else db.tripDao().getAll()

    suspend fun allCatches(): List<CatchEntity> = db.catchDao().getAll()

    suspend fun getTripWithCatches(tripId: Long): TripWithCatches? {
        val trip = db.tripDao().getById(tripId) ?: return null
        return TripWithCatches(trip, db.catchDao().byTrip(tripId))
    }

    /** Inserts a new trip (id 0) or updates an existing one; its catches are replaced. */
    suspend fun saveTrip(trip: TripEntity, catches: List<CatchEntity>): Long = db.withTransaction {
        // Insert returns the generated row id; an update keeps the caller's id, so the returned id
        // is always the stored trip's id.
        val id = if (trip.id == 0L) db.tripDao().insert(trip) else trip.id.also { db.tripDao().update(trip) }
        // Replacing rather than diffing means an empty catches list leaves the trip with no catch
        // rows at all.
        db.catchDao().deleteByTrip(id)
        // id is reset to 0 so Room generates fresh keys, and tripId is overwritten so catches
        // built for a new trip (tripId still 0) point at the id just inserted.
        db.catchDao().insertAll(catches.map { it.copy(id = 0, tripId = id) })
        id
    }

    /** The trip and its catches. */
    suspend fun deleteTrip(tripId: Long) = db.withTransaction {
        // Catches go before the trip, in one transaction, so a failure leaves neither deleted.
        db.catchDao().deleteByTrip(tripId)
        db.tripDao().delete(tripId)
    }

    /** Totals over the ended trips. */
    suspend fun summary(): HarvestSummary {
        val bundle = loadJournalBundle()
        // Only the trips are filtered; the full catch map, draft trips' catches included, is
        // passed on unchanged.
        return JournalAnalytics.harvestSummary(bundle.trips.filter { it.status == "ended" }, bundle.catchesByTrip)
    }

    suspend fun getSpots(): List<SpotEntity> = db.spotDao().getAll()
    suspend fun getSpot(id: Long): SpotEntity? = db.spotDao().getById(id)
    /**
     * Counts by loading every row and taking the list size; the other count methods below do the
     * same, except baitObservationCount, which counts in SQL.
     */
    suspend fun spotCount(): Int = db.spotDao().getAll().size
    suspend fun tripsForSpot(spotId: Long): List<TripEntity> = db.tripDao().bySpot(spotId)

    suspend fun saveSpot(spot: SpotEntity): Long =
        if (spot.id == 0L) db.spotDao().insert(spot) else spot.id.also { db.spotDao().update(spot) }

    suspend fun getGearChecks(): List<GearCheckEntity> = db.gearCheckDao().getAll()
    suspend fun setGearChecked(id: Long, checked: Boolean) = db.gearCheckDao().setChecked(id, checked)

    suspend fun saveGearCheck(item: GearCheckEntity): Long =
        if (item.id == 0L) db.gearCheckDao().insert(item) else item.id.also { db.gearCheckDao().update(item) }

    suspend fun getBaitRecipes(): List<BaitRecipeEntity> = db.baitRecipeDao().getAll()
    suspend fun getBaitRecipe(id: Long): BaitRecipeEntity? = db.baitRecipeDao().getById(id)
    /**
     * Always inserts, with no id-0 check, unlike the other save methods here.
     */
    suspend fun saveBaitRecipe(recipe: BaitRecipeEntity): Long = db.baitRecipeDao().insert(recipe)
    suspend fun baitRecipeCount(): Int = db.baitRecipeDao().getAll().size

    suspend fun getBaitExperiments(): List<BaitExperimentEntity> = db.baitExperimentDao().getAll()
    suspend fun getBaitExperiment(id: Long): BaitExperimentEntity? = db.baitExperimentDao().getById(id)

    suspend fun saveBaitExperiment(exp: BaitExperimentEntity): Long =
        if (exp.id == 0L) db.baitExperimentDao().insert(exp) else exp.id.also { db.baitExperimentDao().update(exp) }

    suspend fun baitObservations(experimentId: Long): List<BaitObservationEntity> =
        db.baitObservationDao().byExperiment(experimentId)

    suspend fun baitObservationCount(experimentId: Long): Int = db.baitObservationDao().countFor(experimentId)
    suspend fun addBaitObservation(observation: BaitObservationEntity): Long = db.baitObservationDao().insert(observation)

    suspend fun tideNoteCount(): Int = db.tideNoteDao().getAll().size
    suspend fun rigSetupCount(): Int = db.rigSetupDao().getAll().size
    suspend fun seaNoteCount(): Int = db.seaNoteDao().getAll().size
    suspend fun readCount(): Int = db.readProgressDao().getAll().size
}
