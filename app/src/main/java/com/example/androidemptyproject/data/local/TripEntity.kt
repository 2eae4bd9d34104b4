/*
 * Room maps each trip row to the "trips" table. A nullable, indexed spotId references a SpotEntity
 * id, and deleting that spot sets spotId to null instead of deleting the trip.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** 一次连续钓鱼/打窝活动 */
@Entity(
    tableName = "trips",
    foreignKeys = [
        ForeignKey(
            entity = SpotEntity::class,
            parentColumns = ["id"],
            childColumns = ["spotId"],
            onDelete = ForeignKey.SET_NULL,
        ),
    ],
    indices = [Index("spotId")],
)
/**
 * An id of 0 lets Room generate the key on insert. createdAt is read from the clock when the
 * object is constructed, not when it is stored. startMillis and endMillis may be null, and
 * durationMinutes defaults to 0.
 */
data class TripEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val dateMillis: Long,
    val startMillis: Long? = null,
    val endMillis: Long? = null,
    val durationMinutes: Int = 0,
    val spotId: Long? = null,
    val spotNameSnapshot: String = "",
    val method: String = "",
    val bait: String = "",
    val remark: String = "",
    val tags: String = "",
    val status: String = "ended",
    val timePeriod: String = "",
    val baitRecipeId: Long? = null,
    /** 快照环境 */
    val weather: String = "",
    val tide: String = "",
    val wind: String = "",
    val biteScore: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
