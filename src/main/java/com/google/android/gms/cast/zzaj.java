package com.google.android.gms.cast;

import android.text.TextUtils;

import com.google.android.gms.cast.internal.Logger;
import com.google.android.gms.common.internal.Preconditions;

/**
 * Updates the running service's notification. It must run on the main thread, after a session
 * start has stored zzi.
 */
public final class zzaj implements Runnable {
    public final CastRemoteDisplayLocalService.NotificationSettings zza;
    public final CastRemoteDisplayLocalService zzb;

    public zzaj(CastRemoteDisplayLocalService castRemoteDisplayLocalService, CastRemoteDisplayLocalService.NotificationSettings notificationSettings) {
        this.zza = notificationSettings;
        this.zzb = castRemoteDisplayLocalService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Logger logger = CastRemoteDisplayLocalService.zza;
        Preconditions.checkMainThread("updateNotificationSettingsInternal must be called on the main thread");
        CastRemoteDisplayLocalService castRemoteDisplayLocalService = this.zzb;
        if (castRemoteDisplayLocalService.zzi == null) {
            throw new IllegalStateException("No current notification settings to update");
        }
        // In default mode, passing a notification throws. Only a non-null zzb and non-empty
        // zzc/zzd replace the current values before zzu(true) rebuilds the notification.
        if (castRemoteDisplayLocalService.zzk) {
            if (this.zza.zza != null) {
                throw new IllegalStateException("Current mode is default notification, notification attribute must not be provided");
            }
            if (this.zza.zzb != null) {
                this.zzb.zzi.zzb = this.zza.zzb;
            }
            if (!TextUtils.isEmpty(this.zza.zzc)) {
                this.zzb.zzi.zzc = this.zza.zzc;
            }
            if (!TextUtils.isEmpty(this.zza.zzd)) {
                this.zzb.zzi.zzd = this.zza.zzd;
            }
            this.zzb.zzj = this.zzb.zzu(true);
        } else {
            // In custom mode a notification is required, and it replaces both zzj and the stored
            // settings.
            Preconditions.checkNotNull(this.zza.zza, "notification is required.");
            this.zzb.zzj = this.zza.zza;
            this.zzb.zzi.zza = this.zza.zza;
        }
        // Reusing the same id replaces the notification already shown.
        this.zzb.startForeground(CastRemoteDisplayLocalService.zzb, this.zzb.zzj);
    }
}
