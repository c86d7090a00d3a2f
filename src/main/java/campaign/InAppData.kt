/*
 * Pairs base campaign data with the Activity it relates to; toString prints only the activity's
 * class name.
 */
package campaign

import android.app.Activity

class InAppData internal constructor(
    private val activity: Activity,
    baseData: BaseData
) : BaseData(baseData) {
    override fun toString(): String {
        return "InAppData(activity='${activity::class.java.name}', campaignData=$campaignData,accountMeta=$accountMeta)"
    }
}
