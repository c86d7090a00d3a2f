/*
 * Builds BaseData from campaign data and account metadata and adds the self-handled campaign; only
 * this module can construct it.
 */
package campaign

import account.AccountMeta

class SelfHandledCampaignData internal constructor(
    campaignData: CampaignData,
    accountMeta: AccountMeta,
    val campaign: SelfHandledCampaign
) : BaseData(campaignData, accountMeta) {
    override fun toString(): String {
        return "SelfHandledCampaignData(campaignData=$campaignData,accountMeta=$accountMeta, selfHandledCampaign=$campaign)"
    }
}
