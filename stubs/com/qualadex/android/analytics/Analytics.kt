// Stand-in for the analytics service, which this project does not include: it logs each event
// with its properties under the tag "Analytics".
package com.qualadex.android.analytics

import android.util.Log

object Analytics {
    fun trackEvent(name: String, properties: Map<String, String> = emptyMap()) {
        Log.i("Analytics", "$name $properties")
    }
}
