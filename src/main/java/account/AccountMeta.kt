package account

/**
 * Identifies the account (app id) a campaign or event belongs to.
 */
data class AccountMeta(val appId: String)
