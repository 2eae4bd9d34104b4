/*
 * Checks the trip repository against the Room database that TestSupport provides. It saves a trip
 * with its catches, reads it back, filters ended trips, sums fish, deletes, and orders trips by
 * date. Each test gets its repository from TestSupport.repo(). tearDown resets the database, so
 * trips from one test never show up in another.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.TripEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JournalRepositoryTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    @Test
    fun tripRoundTripThroughRoom() = runBlocking {
        val repo = TestSupport.repo()
        val id = repo.saveTrip(
            TripEntity(dateMillis = 1_000L, spotNameSnapshot = "北河", status = "draft"),
            listOf(
                CatchEntity(tripId = 0, species = "鲤鱼", count = 1, totalWeightKg = 2.5),
                CatchEntity(tripId = 0, species = "鲫鱼", count = 4, totalWeightKg = 0.8),
            ),
        )
        // The trip was just saved, so the !! cannot fail unless saveTrip returned an id that does
        // not exist.
        val saved = repo.getTripWithCatches(id)!!
        assertEquals("北河", saved.trip.spotNameSnapshot)
        // byTrip orders the heaviest catch first.
        assertEquals(listOf("鲤鱼", "鲫鱼"), saved.catches.map { it.species })
        assertTrue(saved.catches.all { it.tripId == id })
        // A draft is not an ended trip.
        assertTrue(repo.getTrips(true).isEmpty())

        // Saving again updates the trip in place and replaces its catches.
        repo.saveTrip(saved.trip.copy(status = "ended"), listOf(CatchEntity(tripId = id, species = "草鱼", count = 2)))
        // After the update the same id is returned as the only ended trip. The status change alone
        // moves it into the ended filter.
        assertEquals(listOf(id), repo.getTrips(true).map { it.id })
        assertEquals(listOf("草鱼"), repo.getTripWithCatches(id)!!.catches.map { it.species })
        // The summary counts only the replacing catch, which has count 2. The earlier 1 + 4 fish
        // were replaced, so they are not added.
        assertEquals(2, repo.summary().totalFish)

        // Deleting the trip also removes its catches, as allCatches() is empty afterwards.
        repo.deleteTrip(id)
        assertNull(repo.getTripWithCatches(id))
        assertTrue(repo.allCatches().isEmpty())
    }

    @Test
    fun tripsComeNewestFirst() = runBlocking {
        val repo = TestSupport.repo()
        // This trip keeps TripEntity's default status. getTrips(false) is used below so that the
        // draft is listed alongside it.
        repo.saveTrip(TripEntity(dateMillis = 1_000L, spotNameSnapshot = "旧"), emptyList())
        repo.saveTrip(TripEntity(dateMillis = 9_000L, spotNameSnapshot = "新", status = "draft"), emptyList())
        // The trip dated 9_000 is listed first even though it was saved second. The order comes
        // from the date, not from the order of insertion.
        assertEquals(listOf("新", "旧"), repo.getTrips(false).map { it.spotNameSnapshot })
        // loadJournalBundle returns its trips in the same newest-first order as getTrips.
        assertEquals(listOf("新", "旧"), repo.loadJournalBundle().trips.map { it.spotNameSnapshot })
    }
}
