/*
 * Room queries over the generated_pdf table, keyed by filePath; reads return Flows that emit again
 * when the table changes, and writes suspend.
 */
package com.daltaria.pdfo.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.daltaria.pdfo.data.model.Pdf
import kotlinx.coroutines.flow.Flow

@Dao
interface PdfDao {
    @Query("SELECT * FROM generated_pdf")
    fun getAllPdfs(): Flow<List<Pdf>>

    @Query("SELECT * FROM generated_pdf WHERE filePath = :path")
    fun getPdfByPath(path: String): Flow<Pdf>

    /**
     * REPLACE means inserting a Pdf whose filePath already exists overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPdfs(pdf: Array<Pdf>)

    /**
     * Delete and update find the row by its filePath primary key.
     */
    @Delete
    suspend fun delete(pdf: Pdf)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updatePdf(pdf: Pdf)

}
