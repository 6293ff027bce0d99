// Stand-in for the A/B testing service, which this project does not include: the assistant
// experiment is on unless a caller turns it off.
package com.qualadex.android

import android.content.Context

object ApptimizeHelper {
    var assistantExperimentEnabled = true

    fun isAssistantEnabled(context: Context) : Boolean {
        return assistantExperimentEnabled
    }
}
