package com.bravirex.metamap_sdk.metadata

import android.os.Parcel
import android.os.Parcelable

enum class MetamapLanguage(val id: String) : Parcelable {
    ENGLISH("en"),
    SPANISH("es"),
    PORTUGUESE("pt");

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
    }

    companion object {
        /** The language with this id, or null for an id that no language has. */
        fun languageFromId(id: String): MetamapLanguage? = entries.firstOrNull { it.id == id }

        @JvmField
        val CREATOR: Parcelable.Creator<MetamapLanguage> = object : Parcelable.Creator<MetamapLanguage> {
            override fun createFromParcel(source: Parcel): MetamapLanguage =
                languageFromId(source.readString()!!)!!

            override fun newArray(size: Int): Array<MetamapLanguage?> = arrayOfNulls(size)
        }
    }
}
