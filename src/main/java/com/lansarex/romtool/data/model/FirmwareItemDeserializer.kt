/*
 * Turns one JSON object into a FirmwareItem, reading snake_case keys and accepting a size that is
 * a number, a numeric string, null or any other value. Gson calls it for each item once
 * FirmwareIndex.createGson has registered it.
 */
package com.lansarex.romtool.data.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class FirmwareItemDeserializer : JsonDeserializer<FirmwareItem> {
    
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): FirmwareItem {
        // asJsonObject throws if the element is not a JSON object, and that exception is not
        // caught here, so it leaves deserialize.
        val jsonObject = json.asJsonObject
        
        // 安全解析 size 字段，如果出错则设为 0
        var size: Long = 0
        try {
            val sizeElement = jsonObject.get("size")
            if (sizeElement != null && !sizeElement.isJsonNull) {
                when {
                    // A string such as "123" becomes 123, while text like "12 MB" fails
                    // toLongOrNull and the size stays 0.
                    sizeElement.isJsonPrimitive && sizeElement.asJsonPrimitive.isString -> {
                        // 尝试从字符串解析，失败则保持 0
                        size = sizeElement.asString.toLongOrNull() ?: 0
                    }
                    sizeElement.isJsonPrimitive && sizeElement.asJsonPrimitive.isNumber -> {
                        // asLong truncates fractions, so 1.9 gives 1. Objects, arrays and booleans
                        // match neither branch and keep 0.
                        size = sizeElement.asLong
                    }
                    // 其他类型保持默认值 0
                }
            }
        } catch (e: Exception) {
            // 解析失败，保持默认值 0
            size = 0
        }
        
        // Keys here are snake_case. A missing key or a JSON null gives an empty string.
        return FirmwareItem(
            category = jsonObject.get("category")?.takeUnless { it.isJsonNull }?.asString ?: "",
            model = jsonObject.get("model")?.takeUnless { it.isJsonNull }?.asString ?: "",
            phoneName = jsonObject.get("phone_name")?.takeUnless { it.isJsonNull }?.asString ?: "",
            showName = jsonObject.get("show_name")?.takeUnless { it.isJsonNull }?.asString ?: "",
            versionFile = jsonObject.get("version_file")?.takeUnless { it.isJsonNull }?.asString ?: "",
            android = jsonObject.get("android")?.takeUnless { it.isJsonNull }?.asString ?: "",
            colorOs = jsonObject.get("coloros")?.takeUnless { it.isJsonNull }?.asString ?: "",
            size = size,
            url = jsonObject.get("url")?.takeUnless { it.isJsonNull }?.asString ?: ""
        )
    }
}
