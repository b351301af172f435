/*
 * Checks the repository round trip: an inserted Pdf comes back from both the all-PDFs flow and the
 * by-path flow. A delete then makes the all-PDFs flow emit again, this time an empty list. A
 * collector on the IO dispatcher takes exactly two emissions, and the test deletes only after the
 * first has arrived.
 */
package com.daltaria.pdfo

import com.daltaria.pdfo.data.local.PdfRepository
import com.daltaria.pdfo.data.model.Pdf
import com.daltaria.pdfo.data.model.PdfQuality
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfRepositoryTest {
    @get:Rule
    val run = Host.CleanRun()

    @Test
    fun insertedPdfComesBackAndDeleteEmitsAgain() = runBlocking {
        val repository = PdfRepository(Host.app)
        val pdf = Pdf("/sdcard/PDFO/a.pdf", "a.pdf", 5L, 2, "/x/1.jpg", listOf("/x/1.jpg", "/x/2.jpg"), PdfQuality.LOW)
        repository.insertPdf(pdf)
        assertEquals(listOf(pdf), repository.getAllPdfs().first())
        assertEquals(pdf, repository.getPdfByPath(pdf.filePath).first())

        val seen = mutableListOf<List<Pdf>>()
        val firstSeen = CompletableDeferred<Unit>()
        val collecting = launch(Dispatchers.IO) {
            repository.getAllPdfs().take(2).collect { seen += it; firstSeen.complete(Unit) }
        }
        // Deleting only after the first list is seen makes the second emission the one caused by
        // the delete; the timeout fails the test if no second list ever comes.
        firstSeen.await()
        repository.deletePdf(pdf)
        withTimeout(5000) { collecting.join() }
        assertEquals(listOf(listOf(pdf), emptyList<Pdf>()), seen)
    }
}
