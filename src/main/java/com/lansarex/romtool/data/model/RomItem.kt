/*
 * Plain data holder for one ROM entry, where every field defaults to an empty string or list.
 * device, codename, size and extraUrls are read-only aliases of model, modelCode, romSize and
 * downloadUrls; being declared in the body, they take no part in equals, hashCode or copy.
 */
package com.lansarex.romtool.data.model

/**
 * One ROM entry from the index files. model is the device name and modelCode its codename;
 * downloadUrls lists further part links shown under the card.
 */
data class RomItem(
    val brand: String = "",
    val category: String = "",
    val model: String = "",
    val modelCode: String = "",
    val region: String = "",
    val version: String = "",
    val androidVer: String = "",
    val osVersion: String = "",
    val flashType: String = "",
    val romSize: String = "",
    val downloadUrl: String = "",
    val source: String = "",
    val series: String = "",
    val downloadUrls: List<String> = emptyList()
) {
    val device: String get() = model
    val codename: String get() = modelCode
    val size: String get() = romSize
    val extraUrls: List<String> get() = downloadUrls
}
