package com.google.android.gms.cast;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.internal.Logger;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.stats.ConnectionTracker;
import com.google.android.gms.common.util.PlatformVersion;
import com.google.android.gms.internal.cast.zzen;
import com.google.android.gms.internal.cast.zzep;

import java.lang.ref.WeakReference;

/**
 * Once bound, this starts a remote display session on the bound service, using the values captured
 * at construction.
 */
public final class zzah implements ServiceConnection {
    public final String zza;
    public final CastDevice zzb;
    public final CastRemoteDisplayLocalService.Options zzc;
    public final CastRemoteDisplayLocalService.NotificationSettings zzd;
    public final Context zze;
    public final CastRemoteDisplayLocalService.Callbacks zzf;

    public zzah(String applicationId, CastDevice castDevice, CastRemoteDisplayLocalService.Options options, CastRemoteDisplayLocalService.NotificationSettings notificationSettings, Context context, CastRemoteDisplayLocalService.Callbacks callbacks) {
        this.zza = applicationId;
        this.zzb = castDevice;
        this.zzc = options;
        this.zzd = notificationSettings;
        this.zze = context;
        this.zzf = callbacks;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder must be a zzan. Binding any other service would throw ClassCastException
        // here.
        CastRemoteDisplayLocalService service = ((zzan) iBinder).zza;
        String applicationId = this.zza;
        CastDevice castDevice = this.zzb;
        CastRemoteDisplayLocalService.Options options = this.zzc;
        CastRemoteDisplayLocalService.NotificationSettings notificationSettings = this.zzd;
        Context context = this.zze;
        CastRemoteDisplayLocalService.Callbacks callbacks = this.zzf;
        Logger logger = CastRemoteDisplayLocalService.zza;
        service.zzv("startRemoteDisplaySession");
        Preconditions.checkMainThread("Starting the Cast Remote Display must be done on the main thread");
        boolean instanceSet;
        // Only one service instance may be active. The check and set happen under the shared lock,
        // so two connections cannot both claim it.
        synchronized (CastRemoteDisplayLocalService.zzc) {
            if (CastRemoteDisplayLocalService.zze == null) {
                CastRemoteDisplayLocalService.zze = service;
                instanceSet = true;
            } else {
                CastRemoteDisplayLocalService.zza.w("An existing service had not been stopped before starting one");
                instanceSet = false;
            }
        }
        // On failure the caller gets an error status, zzd is reset, and this connection unbinds
        // itself. An IllegalArgumentException means it was already unbound.
        if (!instanceSet) {
            CastRemoteDisplayLocalService.zza.e("Connected but unable to get the service instance");
            this.zzf.onRemoteDisplaySessionError(new Status(2200));
            CastRemoteDisplayLocalService.zzd.set(false);
            try {
                ConnectionTracker.getInstance().unbindService(this.zze, this);
                return;
            } catch (IllegalArgumentException e) {
                CastRemoteDisplayLocalService.zza.d("No need to unbind service, already unbound");
                return;
            }
        }
        // Callbacks are held weakly, so onServiceCreated at the end is skipped if the caller has
        // been collected.
        service.zzg = new WeakReference<>(callbacks);
        service.zzf = applicationId;
        service.zzm = castDevice;
        service.zzo = context;
        service.zzp = this;
        // The MediaRouter is created once per service and reused by later sessions.
        if (service.zzr == null) {
            service.zzr = MediaRouter.getInstance(service.getApplicationContext());
        }
        Preconditions.checkNotNull(service.zzf, "applicationId is required.");
        MediaRouteSelector selector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(service.zzf)).build();
        service.zzv("addMediaRouterCallback");
        service.zzr.addCallback(selector, service.zzu, 4);
        service.zzj = notificationSettings.zza;
        service.zzh = new zzao();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.google.android.gms.cast.remote_display.ACTION_NOTIFICATION_DISCONNECT");
        intentFilter.addAction("com.google.android.gms.cast.remote_display.ACTION_SESSION_ENDED");
        // From T on, registerReceiver is always given a flags argument. Earlier versions pass
        // flags only when zzen.zza() holds, and otherwise use the two-argument form.
        if (PlatformVersion.isAtLeastT()) {
            service.registerReceiver(service.zzh, intentFilter, 4);
        } else {
            zzao receiver = service.zzh;
            if (zzen.zza()) {
                service.registerReceiver(receiver, intentFilter, zzen.zza() ? 2 : 0);
            } else {
                service.registerReceiver(receiver, intentFilter);
            }
        }
        // Stored as a copy, so later updates in zzaj change the service's settings and not the
        // caller's object.
        CastRemoteDisplayLocalService.NotificationSettings settingsCopy = new CastRemoteDisplayLocalService.NotificationSettings();
        settingsCopy.zza = notificationSettings.zza;
        settingsCopy.zzb = notificationSettings.zzb;
        settingsCopy.zzc = notificationSettings.zzc;
        settingsCopy.zzd = notificationSettings.zzd;
        service.zzi = settingsCopy;
        // A null notification selects default mode, and zzaj checks zzk to decide which fields it
        // may update.
        if (settingsCopy.zza == null) {
            service.zzk = true;
            service.zzj = service.zzu(false);
        } else {
            service.zzk = false;
            service.zzj = settingsCopy.zza;
        }
        // startForeground needs a notification, so zzj must be set before this call.
        service.startForeground(CastRemoteDisplayLocalService.zzb, service.zzj);
        service.zzv("startRemoteDisplay");
        Intent intent = new Intent("com.google.android.gms.cast.remote_display.ACTION_SESSION_ENDED");
        Preconditions.checkNotNull(service.zzo, "activityContext is required.");
        // Limits the session-ended broadcast to the activity context's package.
        intent.setPackage(service.zzo.getPackageName());
        PendingIntent broadcast = PendingIntent.getBroadcast(service, 0, intent, zzep.zza);
        zzak sessionCallback = new zzak(service);
        Preconditions.checkNotNull(service.zzf, "applicationId is required.");
        service.zzt.zze(castDevice, service.zzf, options.getConfigPreset(), broadcast, sessionCallback).addOnCompleteListener(new zzal(service));
        CastRemoteDisplayLocalService.Callbacks currentCallbacks = (CastRemoteDisplayLocalService.Callbacks) service.zzg.get();
        if (currentCallbacks == null) {
            return;
        }
        currentCallbacks.onServiceCreated(service);
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        CastRemoteDisplayLocalService.zza.d("onServiceDisconnected");
        this.zzf.onRemoteDisplaySessionError(new Status(2201, "Service Disconnected"));
        CastRemoteDisplayLocalService.zzd.set(false);
        try {
            ConnectionTracker.getInstance().unbindService(this.zze, this);
        } catch (IllegalArgumentException e) {
            CastRemoteDisplayLocalService.zza.d("No need to unbind service, already unbound");
        }
    }
}
