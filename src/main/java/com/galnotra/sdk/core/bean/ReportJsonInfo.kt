package com.galnotra.sdk.core.bean

/** The report config of one env id (/park/parkway/<envId>_report.json), as parsed by Gson. */
data class ReportJsonInfo(
    val adkitGreyScale: Int? = null,
)
