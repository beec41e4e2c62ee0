package com.lorrirex.client.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point of the project's Glide request API, as Glide's annotation processor writes it:
 * Glide builds its RequestManagers as GlideRequests (GeneratedAppGlideModuleImpl), so requests are
 * built as GlideRequest.
 */
public final class GlideApp {

    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
