/*
 * Adds the clicked ClickAction to the account and campaign data taken over from another BaseData.
 */
package campaign

import action.ClickAction

class ClickData internal constructor(
    baseData: BaseData,
    val action: ClickAction
) : BaseData(baseData) {
    override fun toString(): String {
        return "ClickData(accountMeta=$accountMeta, campaignData=$campaignData, action=$action)"
    }
}
