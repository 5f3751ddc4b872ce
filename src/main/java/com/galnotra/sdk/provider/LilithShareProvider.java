package com.galnotra.sdk.provider;

import androidx.core.content.FileProvider;

/**
 * The SDK's file provider: content URIs for the files the share helpers hand to other apps
 * (authorities "<package>.lilith_file_provider" and "<package>.twitter_file_provider").
 */
public class LilithShareProvider extends FileProvider {
}
