/*
 * Defines the Room database that holds fourteen entity tables, with one abstract DAO accessor per
 * table whose body Room generates. Callers get the single shared database through getInstance and
 * then reach each table only through its DAO.
 */
package com.example.androidemptyproject.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Version 3 has no schema export, and the builder uses fallbackToDestructiveMigration, so raising
 * the version without a migration drops and recreates the tables and loses stored rows.
 */
@Database(
    entities = [
        TripEntity::class,
        CatchEntity::class,
        SpotEntity::class,
        BaitExperimentEntity::class,
        BaitObservationEntity::class,
        BaitRecipeEntity::class,
        FavoriteEntity::class,
        RigSetupEntity::class,
        ReadProgressEntity::class,
        GearCheckEntity::class,
        ChartPinEntity::class,
        DailyQuizEntity::class,
        SeaNoteEntity::class,
        TideNoteEntity::class
    ],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun tripDao(): TripDao
    abstract fun catchDao(): CatchDao
    abstract fun spotDao(): SpotDao
    abstract fun baitExperimentDao(): BaitExperimentDao
    abstract fun baitObservationDao(): BaitObservationDao
    abstract fun baitRecipeDao(): BaitRecipeDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun rigSetupDao(): RigSetupDao
    abstract fun readProgressDao(): ReadProgressDao
    abstract fun gearCheckDao(): GearCheckDao
    abstract fun chartPinDao(): ChartPinDao
    abstract fun dailyQuizDao(): DailyQuizDao
    abstract fun seaNoteDao(): SeaNoteDao
    abstract fun tideNoteDao(): TideNoteDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /**
         * Uses double-checked locking. The outer check skips the lock once the database is built.
         * The inner check stops two threads that both saw null from building two databases. The
         * builder gets applicationContext, so no Activity context is held.
         */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "fishing_journal.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
