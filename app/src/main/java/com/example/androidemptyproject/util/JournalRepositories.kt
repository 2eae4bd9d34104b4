/*
 * Builds a JournalRepository over the AppDatabase singleton, offered both as a plain function and
 * as a Context extension that delegates to it.
 */
package com.example.androidemptyproject.util

import android.content.Context
import com.example.androidemptyproject.data.JournalRepository
import com.example.androidemptyproject.data.local.AppDatabase

/** The repository over the app's single database. */
fun journalRepository(context: Context): JournalRepository =
    JournalRepository(AppDatabase.getInstance(context))

/**
 * Both forms would compile to a static method taking a Context with the same name, so the
 * extension gets its own JVM name.
 */
@JvmName("journalRepositoryOf")
fun Context.journalRepository(): JournalRepository = journalRepository(this)
