/*
 * Adds the user filter that DatabaseProvider.query reads.
 */
package com.qualadex.android.provider

import android.net.Uri

object DatabaseContractHelper {
    const val OVERRIDE_USER_ID = "override_user_id"

    /**
     * Limits a query on the uri to the rows of the given user.
     */
    fun addOverrideUserId(uri: Uri, userId: String): Uri {
        return uri.buildUpon().appendQueryParameter(OVERRIDE_USER_ID, userId).build()
    }
}
