package com.galnotra.sdk.base.model;

/** The compliance region of a publication build (ParkConfig.json park_game_publish_region). */
public enum ComplicanceMode {
    UNKNOW, DOMESTIC, TAIWAN, VIETNAM
}
