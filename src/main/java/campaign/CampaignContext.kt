/*
 * Wraps a campaign's JSON payload with its id and a map of its attributes. create reads both from
 * the payload. Equality and hashing rest on the id and attributes only, while toString prints the
 * raw payload.
 */
package campaign

import org.json.JSONException
import org.json.JSONObject
import utils.JsonUtils

class CampaignContext(
    val formattedCampaignId: String,
    val payload: JSONObject,
    val attributes: Map<String, Any>
) {
    override fun toString(): String {
        return payload.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CampaignContext

        if (formattedCampaignId != other.formattedCampaignId) return false
        if (attributes != other.attributes) return false

        return true
    }

    override fun hashCode(): Int {
        return 31 * formattedCampaignId.hashCode() + attributes.hashCode()
    }

    companion object {
        @Throws(JSONException::class)
        fun create(payload: JSONObject): CampaignContext {
            // getString throws JSONException when "cid" is missing, so create fails before any
            // object is built.
            val campaignId = payload.getString("cid")
            val attributes = JsonUtils.jsonToMap(payload)
            return CampaignContext(campaignId, payload, attributes)
        }
    }
}
