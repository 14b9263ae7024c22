/*
 * Converts caption track metadata to and from a JSONObject, one caption per object, keyed by the
 * property names.
 */
package com.ralronia.aegis.media

import org.json.JSONObject

data class Caption(
    val url: String? = null,
    val lang: String? = null,
    val label: String? = null,
    val isDefault: Boolean? = null,
    val captionName: String? = null
) {

    companion object {
        fun fromJSON(jsonObject: JSONObject): Caption {
            // optString gives an empty string for a missing key, so parsed captions hold "" rather
            // than null.
            val url = jsonObject.optString("url")
            val lang = jsonObject.optString("lang")
            val label = jsonObject.optString("label")
            val default = jsonObject.optBoolean("isDefault", false)
            val captionName = jsonObject.optString("captionName")
            return Caption(url, lang, label, default, captionName)
        }

        fun toJSON(captionsInfo: Caption): JSONObject {
            val jsonObject = JSONObject()
            // Putting a null value removes the key, so a Caption with url null serializes without
            // "url" and reads back as "".
            jsonObject.put("url", captionsInfo.url)
            jsonObject.put("lang", captionsInfo.lang)
            jsonObject.put("label", captionsInfo.label)
            jsonObject.put("isDefault", captionsInfo.isDefault)
            jsonObject.put("captionName", captionsInfo.captionName)
            return jsonObject
        }
    }
}
