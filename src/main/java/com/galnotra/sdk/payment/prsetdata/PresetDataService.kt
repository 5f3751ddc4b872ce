package com.galnotra.sdk.payment.prsetdata

/** A payment service whose data the SDK prepares at start (see presetdata.PresetDataManager). */
interface PresetDataService
