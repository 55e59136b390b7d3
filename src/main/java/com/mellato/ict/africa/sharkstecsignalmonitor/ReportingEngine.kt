/*
 * Lays out a survey, its readings, towers and photos as text lines and scaled images on 595 by 842
 * point pages of one PdfDocument. It then writes the document to filesDir/reports/survey_<id>.pdf
 * and returns that file. The instance holds the drawing state (the open document, the current
 * page, its number and the cursor y), so one call to generateSurveyReport must finish before the
 * next begins. Every drawing step goes through line or drawImage, which call ensureSpace first and
 * start a new page when the next item would cross the bottom margin.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes the PDF site survey report (A4 pages) into filesDir/reports/, a folder the FileProvider
 * shares, so the report can be opened and sent from the history.
 */
class ReportingEngine(private val context: Context) {

    /**
     * A4 in PDF points. The 40-point margin leaves a 515-point column and a writable band from y
     * 40 to 802.
     */
    private val pageWidth = 595
    private val pageHeight = 842
    private val margin = 40f

    /**
     * Bold is simulated with isFakeBoldText rather than a bold typeface.
     */
    private val titlePaint = Paint().apply { textSize = 18f; isFakeBoldText = true; isAntiAlias = true }
    private val headPaint = Paint().apply { textSize = 13f; isFakeBoldText = true; isAntiAlias = true }
    private val textPaint = Paint().apply { textSize = 10f; isAntiAlias = true }

    /**
     * Replaced at the start of each report and closed at its end, so it is only usable during
     * generateSurveyReport.
     */
    private lateinit var document: PdfDocument
    private var page: PdfDocument.Page? = null
    private var pageNo = 0
    /**
     * Baseline of the last drawn item. line and drawImage move it down, and newPage sets it back
     * to the top margin.
     */
    private var y = 0f

    /**
     * Only valid while a page is open, that is between the first newPage and the final finishPage.
     */
    private val canvas: Canvas get() = page!!.canvas

    fun generateSurveyReport(
        survey: SurveyEntity,
        readings: List<BandReadingEntity>,
        photos: List<SurveyPhotoEntity>,
        towers: List<TowerInfo>,
        userId: String
    ): File {
        document = PdfDocument()
        pageNo = 0
        // pageNo is reset first so each report's pages are numbered from 1.
        newPage()
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

        line("SITE SURVEY REPORT", titlePaint)
        // The status line adds " (locked)" only when the survey is locked.
        line("Generated ${dateFormat.format(Date())}  ·  User $userId  ·  Status ${survey.status}${if (survey.isLocked) " (locked)" else ""}")

        section("Client & Site")
        line("Client: ${survey.clientName}")
        line("Company: ${survey.clientCompanyName}")
        line("Contact: ${survey.phoneNumber}")
        line("Address: ${survey.siteAddress}")
        line("Location: ${survey.siteLocation}")
        line("Survey date: ${dateFormat.format(Date(survey.date))}")
        // Building fields that are null print as "-".
        line("Building: ${survey.buildingSize ?: "-"}, ${survey.buildingLevels ?: "-"}, walls ${survey.internalWalls ?: "-"}, ceiling ${survey.ceilingType ?: "-"}, goal ${survey.coverageGoal ?: "-"}")
        line("Mounting available: ${yesNo(survey.mountingAvailable)}  Power: ${yesNo(survey.powerAvailable)}  Cable route clear: ${yesNo(survey.cableRouteClear)}  Ceiling access: ${yesNo(survey.ceilingAccess)}  Solar: ${yesNo(survey.solarPowerRequired)}")

        section("Outdoor Antenna & Tower")
        line("Antenna: ${survey.outdoorAntennaType} ${survey.outdoorAntennaModel}  Gain ${survey.outdoorAntennaGain}  Freq ${survey.outdoorAntennaFreq}  Connector ${survey.outdoorAntennaConnector}")
        line("Tower: ${survey.towerId} (${survey.towerLat}, ${survey.towerLng})  Target bearing ${survey.targetBearing}°  Final bearing ${survey.finalBearing}°  Aligned: ${yesNo(survey.isAligned)}")

        section("Hardware")
        line("Indoor antennas: dome ${survey.domeAntennaQty}, flat ${survey.flatAntennaQty}")
        line("N-Type splitters: 2-way ${survey.qtyN2Way}, 3-way ${survey.qtyN3Way}, 4-way ${survey.qtyN4Way}")
        line("SMA splitters: 2-way ${survey.qtySma2Way}, 3-way ${survey.qtySma3Way}, 4-way ${survey.qtySma4Way}")
        line("Booster port: ${survey.unitPortType}  Cable: ${survey.selectedCableType}  Extra cable: ${survey.manualCableExtra} m")
        line("Connectors: N-Type ${survey.nTypeConnectorQty}, SMA ${survey.smaConnectorQty}")
        line("Mast: ${survey.mastQty}  Poles 3m ${survey.pole3mQty}, 6m ${survey.pole6mQty}  Tripods S ${survey.tripodSmallQty}, M ${survey.tripodMediumQty}, L ${survey.tripodLargeQty}  Brackets 150mm ${survey.straight150mmQty}, 300mm ${survey.straight300mmQty}")
        line("Mast notes: ${survey.mastNotesJson}")
        line("Installation notes: ${survey.installationNotes}")

        section("Signal Readings (${readings.size})")
        // Each reading prints Before or After from isBefore, and its zero-based slot plus one as
        // the SIM number.
        readings.forEach { r ->
            line("${if (r.isBefore) "Before" else "After"}  SIM ${r.simSlot + 1}  ${r.operatorName}  ${r.rat} ${r.bandNo} ${r.frequency}  RSRP ${r.rsrp}  RSRQ ${r.rsrq}  SINR ${r.sinr}  PCI ${r.pci}  eNB ${r.enb}${if (r.isActiveData) "  (data)" else ""}")
        }

        section("Towers (${towers.size})")
        towers.forEach { t ->
            line("${t.type} ${t.id}  PCI ${t.pci}  ${if (t.isServing) "serving" else "neighbour"}  (${t.lat}, ${t.lng})")
        }

        section("Photos (${photos.size})")
        photos.forEach { photo ->
            line(photo.photoCategory, headPaint)
            // A photo that cannot be opened or decoded gives null and is replaced by a note, so
            // the report is still written.
            loadPhoto(photo.fileUri)?.let { drawImage(it) } ?: line("(image not available on this device)")
        }

        // newPage only finishes the page it replaces, so the last page is still open here and must
        // be finished before writeTo.
        document.finishPage(page!!)
        // mkdirs does nothing when the folder exists. A second report for the same survey id
        // overwrites the first.
        val dir = File(context.filesDir, "reports").apply { mkdirs() }
        val file = File(dir, "survey_${survey.id}.pdf")
        // use closes the stream even if writeTo throws.
        FileOutputStream(file).use { document.writeTo(it) }
        document.close()
        return file
    }

    private fun yesNo(value: Boolean) = if (value) "Yes" else "No"

    private fun newPage() {
        page?.let { document.finishPage(it) }
        pageNo++
        page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNo).create())
        y = margin
    }

    private fun ensureSpace(height: Float) {
        // For example, at y 790 a 10-point text line needs 14 points, and 804 is more than 802, so
        // a new page starts first.
        if (y + height > pageHeight - margin) newPage()
    }

    private fun section(title: String) {
        // A section adds 8 points of space above its heading before the heading's own space check.
        y += 8f
        line(title, headPaint)
    }

    // Writes one text line, wrapping it at the page width (about half the text size per character).
    private fun line(text: String, paint: Paint = textPaint) {
        // Characters per line come from a half-size width estimate: body text gives 515 / 5 = 103,
        // headings 515 / 6.5 = 79, and the title 515 / 9 = 57. The split is by count, not measured
        // width, so it can cut inside a word.
        val perLine = ((pageWidth - 2 * margin) / (paint.textSize * 0.5f)).toInt()
        var rest = text
        // do-while draws at least once, so even an empty string takes one line.
        do {
            val count = minOf(perLine, rest.length)
            ensureSpace(paint.textSize + 4f)
            // y moves down before drawing because drawText places the text's baseline at y.
            y += paint.textSize + 2f
            canvas.drawText(rest.substring(0, count), margin, y, paint)
            rest = rest.substring(count)
        } while (rest.isNotEmpty())
        y += 2f
    }

    private fun drawImage(bitmap: Bitmap) {
        val maxWidth = pageWidth - 2 * margin
        // The scale never enlarges and caps the image at 515 wide and 260 high. A 4000 x 3000
        // bitmap gets min(1, 0.129, 0.087) = 0.087 and is drawn at about 347 x 260.
        val scale = minOf(1f, maxWidth / bitmap.width, 260f / bitmap.height)
        val w = bitmap.width * scale
        val h = bitmap.height * scale
        ensureSpace(h + 6f)
        // A null source rect draws the whole bitmap stretched into the destination, which starts 4
        // points below the cursor.
        canvas.drawBitmap(bitmap, null, Rect(margin.toInt(), y.toInt() + 4, (margin + w).toInt(), (y + 4 + h).toInt()), null)
        y += h + 8f
    }

    // Local photos from their file, synced (http) photos from their storage URL.
    private fun loadPhoto(fileUri: String): Bitmap? = try {
        (if (fileUri.startsWith("http")) URL(fileUri).openStream()
        else context.contentResolver.openInputStream(Uri.parse(fileUri)))?.use {
            // inSampleSize 2 decodes at half width and half height, a quarter of the pixels. A
            // stream that is not an image decodes to null.
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 2 })
        }
    } catch (e: Exception) {
        // Any failure to parse the location, open it or read it gives null rather than stopping
        // the report.
        null
    }
}
