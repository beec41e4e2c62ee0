/*
 * Registers the app-wide Glide module; it has no overrides, so Glide runs with its default
 * configuration.
 */
package com.lorrirex.client.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class GlideApplication extends AppGlideModule {
}
