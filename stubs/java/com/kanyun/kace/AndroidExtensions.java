/*
 * Stand-in for the kace runtime (com.kanyun.kace:kace-runtime, a Kotlin compiler plugin's runtime
 * that is not in the registry): the marker interface of classes whose views the plugin caches. The
 * plugin is not used here, so the interface carries nothing.
 */
package com.kanyun.kace;

public interface AndroidExtensions {
}
