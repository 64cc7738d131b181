package com.bravirex.metamap_sdk.metadata

import android.os.Parcel
import android.os.Parcelable

enum class Environment : Parcelable {
    Production,
    Staging;

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    companion object {
        /** Reads back a name that Config.toJson wrote; anything else gives Production. */
        fun environmentFromString(value: String?): Environment =
            entries.firstOrNull { it.name == value } ?: Production

        @JvmField
        val CREATOR: Parcelable.Creator<Environment> = object : Parcelable.Creator<Environment> {
            override fun createFromParcel(source: Parcel): Environment = environmentFromString(source.readString())

            override fun newArray(size: Int): Array<Environment?> = arrayOfNulls(size)
        }
    }
}
