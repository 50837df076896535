/*
 * Gives the top-level shape of the firmware index JSON, plus a Gson factory that sends every
 * FirmwareItem through the custom deserializer.
 */
package com.lansarex.romtool.data.model

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

/**
 * 固件索引数据类
 */
data class FirmwareIndex(
    @SerializedName("categories")
    val categories: List<String> = emptyList(),
    
    @SerializedName("items")
    val items: List<FirmwareItem> = emptyList()
) {
    companion object {
        /**
         * Parse the index with this Gson rather than a plain one, so items get snake_case keys and
         * lenient size parsing.
         */
        fun createGson(): Gson {
            return GsonBuilder()
                .registerTypeAdapter(FirmwareItem::class.java, FirmwareItemDeserializer())
                .create()
        }
    }
}
