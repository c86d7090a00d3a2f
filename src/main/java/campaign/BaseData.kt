/*
 * Carries a campaign and its account; the copy constructor lets a subclass start from another
 * BaseData's two fields.
 */
package campaign

import account.AccountMeta

/**
 * Shared fields of the campaign callbacks: the campaign and the account it belongs to.
 */
open class BaseData(val campaignData: CampaignData, val accountMeta: AccountMeta) {
    constructor(data: BaseData) : this(data.campaignData, data.accountMeta)
}
