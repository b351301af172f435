/*
 * Room row for a generated PDF that can also be passed through a Parcel; filePath is the primary
 * key, and Converters store the uri list as JSON and quality as an ordinal.
 */
package com.daltaria.pdfo.data.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "generated_pdf")
data class Pdf(
    @PrimaryKey val filePath: String,
    val name: String,
    val createTimeMillis: Long,
    val pageCount: Int,
    val thumbnailUri: String,
    val imageUris: List<String>,
    val quality: PdfQuality
): Parcelable {
    override fun describeContents(): Int { return 0 }
    /**
     * Fields are written in constructor order, and createFromParcel reads them back in that same
     * order; changing one side without the other misreads every later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(filePath)
        parcel.writeString(name)
        parcel.writeLong(createTimeMillis)
        parcel.writeInt(pageCount)
        parcel.writeString(thumbnailUri)
        parcel.writeStringList(imageUris)
        // Quality travels by name here, so MEDIUM is written as the string "MEDIUM", while the
        // database stores its ordinal 1.
        parcel.writeString(quality.name)
    }

    companion object CREATOR : Parcelable.Creator<Pdf> {

        /**
         * Each !! read throws if its string slot held null.
         */
        override fun createFromParcel(parcel: Parcel): Pdf {
            return Pdf(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.createStringArrayList()!!,
                PdfQuality.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<Pdf?> { return arrayOfNulls(size) }

    }

}
