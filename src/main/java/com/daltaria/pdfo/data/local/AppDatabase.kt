/*
 * Room database holding the generated_pdf table of Pdf rows, built once per process through a
 * double-checked singleton; Converters turn list and enum fields into columns, and callers reach
 * queries through pdfDao.
 */
package com.daltaria.pdfo.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.daltaria.pdfo.data.model.Pdf

@Database(entities = [Pdf::class], version = 1)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pdfDao(): PdfDao

    companion object {
        private const val DATABASE_NAME = "pdfo"

        /**
         * Volatile so a database built by one thread is seen by other threads before they enter
         * the lock.
         */
        @Volatile private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // The second null check inside the lock stops two threads that both saw null from
            // building two databases.
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }
        }

        private fun buildDatabase(context: Context): AppDatabase {
            // With destructive fallback, raising the version without a migration drops and
            // recreates the table, so stored rows are lost.
            return Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                DATABASE_NAME
            ).fallbackToDestructiveMigration()
                .build()
        }
    }

}
