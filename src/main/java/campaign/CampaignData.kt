/*
 * Holds a campaign's id, name and context; the internal constructor lets only code in this module
 * create it.
 */
package campaign

class CampaignData internal constructor(
    val campaignId: String,
    val campaignName: String,
    val campaignContext: CampaignContext
) {
    override fun toString(): String {
        return "CampaignData(campaignId=$campaignId, campaignName=$campaignName, campaignContext=$campaignContext)"
    }
}
