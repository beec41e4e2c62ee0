package com.lorrirex.client.utils;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options type that GlideRequests stores: plain RequestOptions are copied into one of these.
 * It adds nothing to RequestOptions, since the project's Glide module declares no extensions.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
