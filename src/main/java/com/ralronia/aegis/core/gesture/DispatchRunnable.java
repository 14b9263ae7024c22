package com.ralronia.aegis.core.gesture;

import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.google.android.gms.cast.framework.media.widget.zzk;
import com.google.android.gms.cast.zzu;
import com.google.android.gms.common.api.internal.zaaa;
import com.google.android.gms.common.api.internal.zaaw;
import com.google.android.gms.common.api.internal.zabq;
import com.google.android.gms.common.api.internal.zact;
import com.google.android.gms.common.zzy;
import com.google.android.gms.internal.play_billing.zzfd;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.zzd;
import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.common.util.concurrent.ClosingFuture;
import com.google.common.util.concurrent.ClosingFuture$State;
import com.google.common.util.concurrent.LazyLogger;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.TimeoutFuture;
import com.google.firebase.firestore.remote.AbstractStream;
import com.google.firebase.firestore.remote.Stream;
import com.otaliastudios.transcoder.TranscoderListener;
import com.ryanheise.just_audio.AudioPlayer;
import com.squareup.picasso.Dispatcher;
import com.ralronia.aegis.core.broadcast.BroadcastHelper;
import com.ralronia.aegis.core.manifest.Logger2;
import com.ralronia.aegis.core.offline.OfflineTranscoder;

import io.flutter.plugin.platform.VirtualDisplayController$2;
import io.flutter.plugin.platform.VirtualDisplayController$OneTimeOnDrawListener;
import io.flutter.plugins.firebase.messaging.JobIntentService;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.internal.DelayedClientCall;
import io.grpc.internal.DelayedStream$DelayedStreamListener;
import io.grpc.internal.InternalSubchannel;
import io.grpc.internal.InternalSubchannel$5;
import io.grpc.internal.ManagedChannelImpl;
import io.grpc.internal.ManagedChannelImpl$LbHelperImpl;
import io.grpc.internal.ManagedChannelImpl$RealChannel;
import io.grpc.internal.ManagedChannelImpl$RealChannel$PendingCall;
import io.grpc.internal.ManagedChannelImpl$SubchannelImpl;
import io.grpc.internal.RetriableStream;
import io.grpc.internal.RetriableStream$Sublistener;
import io.grpc.internal.RetriableStream$Sublistener$1RetryBackoffRunnable;
import io.grpc.internal.RetriableStream$Substream;
import io.grpc.internal.RetryingNameResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One Runnable type for many deferred actions. classId picks the action, and target must be of the
 * type that action casts to, or run throws ClassCastException.
 */
public final class DispatchRunnable implements Runnable {
    public final int classId;
    public Object target;

    public DispatchRunnable() {
        // classId 10 with a null target, so running an instance built this way returns at once.
        classId = 10;
    }

    @Override
    public final void run() {
        switch (classId) {
            case 0: {
                PlayerGestureDetector detector = (PlayerGestureDetector) target;
                try {
                    // Any exception while hiding the views is logged and not rethrown.
                    detector.gestureOverlay.setVisibility(View.GONE);
                    detector.rewindLabel.setVisibility(View.GONE);
                    detector.forwardLabel.setVisibility(View.GONE);
                }
                catch (Exception e) {
                    Logger2.log("PlayerGestureDetector", e.getLocalizedMessage());
                }
                return;
            }
            case 1: {
                zzk controllerTask = (zzk) target;

                ExpandedControllerActivity activity = controllerTask.zzb;
                activity.zzm(controllerTask.zza);
                return;
            }
            case 2: {
                CastRemoteDisplayLocalService service = (CastRemoteDisplayLocalService) target;
                service.zzv("onCreate after delay. The local service been started: " + service.zzs);

                // Stops the service when it still has not been started once the delay has passed.
                if (!service.zzs) {
                    CastRemoteDisplayLocalService.zza.e("[Instance: %s] %s", service, "The local service has not been been started, stopping it");
                    service.stopSelf();
                }
                return;
            }
            case 3: {
                zaaw availabilityTask = (zaaw) target;

                availabilityTask.zad.cancelAvailabilityErrorNotifications(availabilityTask.zac);
                return;
            }
            case 4: {
                ((zabq) target).zaH();
                return;
            }
            case 5: {
                zact connectionTask = (zact) target;

                connectionTask.zah.zae(new com.google.android.gms.common.ConnectionResult(4));
                return;
            }
            case 6: {
                zaaa client = (zaaa) target;

                // The lock is released in finally, so a failure inside zap cannot leave it held.
                client.zam.lock();

                try {
                    zaaa.zap(client);
                } finally {
                    client.zam.unlock();
                }
                return;
            }

            case 7: {
                // The listener is read and called while holding zzb; it may be null, and then
                // nothing runs.
                synchronized (((zzd) target).zzb) {
                    OnCanceledListener cancelListener = (OnCanceledListener) ((zzd) target).zzc;

                    if (cancelListener != null) {
                        cancelListener.onCanceled();
                    }
                }
                return;
            }
            case 8: {

                AbstractScheduledService.ServiceDelegate delegate = (AbstractScheduledService.ServiceDelegate) target;
                // One iteration runs under the delegate lock and is skipped once the running task
                // is cancelled.
                delegate.lock.lock();
                try {
                    AbstractScheduledService.Cancellable runningTask = delegate.runningTask;
                    Objects.requireNonNull(runningTask);
                    if (runningTask.isCancelled()) return;
                    delegate.this$0.runOneIteration();
                } catch (Throwable failure) {
                    // On failure the interrupt flag is restored, shutDown is attempted, the
                    // failure is reported and the task is cancelled. A failing shutDown is only
                    // logged.
                    zzy.restoreInterruptIfIsInterruptedException(failure);

                    try {
                        delegate.this$0.shutDown();
                    } catch (Exception shutdownError) {
                        zzy.restoreInterruptIfIsInterruptedException(shutdownError);
                        com.google.common.util.concurrent.AbstractScheduledService.logger.get().log(Level.WARNING,
                                "Error while attempting to shut down the service after failure.", shutdownError);
                    }
                    delegate.notifyFailed(failure);
                    AbstractScheduledService.Cancellable runningTask = delegate.runningTask;
                    Objects.requireNonNull(runningTask);
                    runningTask.cancel();
                } finally {
                    delegate.lock.unlock();
                }

                return;
            }

            case 9: {
                ClosingFuture$State closingFuture$State = ClosingFuture$State.WILL_CLOSE;
                ClosingFuture$State closingFuture$State1 = ClosingFuture$State.CLOSING;

                LazyLogger logger = ClosingFuture.logger;
                ClosingFuture closingFuture = (ClosingFuture) target;

                // The state must move WILL_CLOSE to CLOSING before close and CLOSING to CLOSED
                // after it. Any other current state makes checkState throw IllegalStateException.
                boolean stateUpdated = closingFuture.compareAndUpdateState(closingFuture$State, closingFuture$State1);
                String message = "Expected state to be %s, but it was %s";
                com.google.common.base.Preconditions.checkState(stateUpdated, message, closingFuture$State, closingFuture$State1);
                closingFuture.close();
                ClosingFuture$State closingFuture$State2 = ClosingFuture$State.CLOSED;

                com.google.common.base.Preconditions.checkState(closingFuture.compareAndUpdateState(closingFuture$State1, closingFuture$State2),
                        message, closingFuture$State1, closingFuture$State2);
                return;
            }
            case 10: {
                TimeoutFuture timeoutFuture = (TimeoutFuture) target;
                if (timeoutFuture == null) return;
                ListenableFuture delegate = timeoutFuture.delegateRef;
                if (delegate == null) return;
                // Clearing target makes a second run return at the first null check.
                target = null;
                if (delegate.isDone()) {
                    // A finished delegate passes its result on instead of timing out.
                    timeoutFuture.setFuture(delegate);
                } else {
                    try {
                        Delayed timer = timeoutFuture.timer;
                        timeoutFuture.timer = null;
                        String message = "Timed out";

                        try {
                            if (timer != null) {
                                // getDelay is negative once the timer has passed, so the absolute
                                // value is how late this run is. A value over 10 is added to the
                                // message, e.g. "Timed out (timeout delayed by 25 ms after
                                // scheduled time)".
                                long delay = Math.abs(timer.getDelay(TimeUnit.MILLISECONDS));
                                if (delay > 10L) {
                                    message = "Timed out (timeout delayed by " + delay + " ms after scheduled time)";
                                }
                            }

                            message = message + ": " + delegate;

                        } catch (Throwable error) {
                            // If building the message throws, the timeout exception is still set
                            // before the error is rethrown.
                            timeoutFuture.setException(new zzfd(message, 1));
                            throw error;
                        }

                        timeoutFuture.setException(new zzfd(message, 1));
                    } finally {
                        // The delegate is cancelled on every path where it was not already done.
                        delegate.cancel(true);
                    }

                }
                return;
            }
            case 11: {
                AbstractStream stream = (AbstractStream) target;

                // Only an open stream is closed.
                if (stream.isOpen()) {
                    stream.close(Stream.State.Initial, Status.OK);
                }
                return;
            }
            case 12: {
                OfflineTranscoder.Task task = (OfflineTranscoder.Task) target;

                ((TranscoderListener) task.callback).onTranscodeCanceled();
                return;
            }
            case 13: {
                AudioPlayer audioPlayer = (AudioPlayer) target;

                // Broadcasts when the buffered position changed, then schedules itself again:
                // every 200 ms in state 2, and in state 3 every 500 ms when playWhenReady is set
                // and every 1000 ms otherwise. Any other state, or a null player, ends the
                // polling.
                if (audioPlayer.player != null) {
                    if (audioPlayer.player.getBufferedPosition() != audioPlayer.bufferedPosition) {
                        audioPlayer.broadcastImmediatePlaybackEvent();
                    }

                    int playbackState = audioPlayer.player.getPlaybackState();

                    switch (playbackState) {
                        case 2:
                            audioPlayer.handler.postDelayed(this, 200L);
                            break;
                        case 3:
                            if (audioPlayer.player.getPlayWhenReady()) {
                                audioPlayer.handler.postDelayed(this, 500L);
                            } else {
                                audioPlayer.handler.postDelayed(this, 1000L);
                            }
                    }
                }
                return;
            }
            case 14: {
                // Raises the builder's text as a NullPointerException.
                throw new NullPointerException(((StringBuilder) target).toString());
            }
            case 15: {
                Dispatcher dispatcher = (Dispatcher) target;

                BroadcastHelper.ActionReceiver receiver = dispatcher.receiver;
                ((Dispatcher) receiver.target).context.unregisterReceiver(receiver);

                return;
            }
            case 16: {
                // Wraps the checked exception so it can escape run.
                throw new RuntimeException((Exception) target);
            }
            case 17: {
                VirtualDisplayController$2 displayCallback = (VirtualDisplayController$2) target;

                // Runs the new-size frame callback 128 ms later on the embedded view.
                displayCallback.val$embeddedView.postDelayed(displayCallback.val$onNewSizeFrameAvailable, 128L);

                return;
            }
            case 18: {
                VirtualDisplayController$OneTimeOnDrawListener drawListener = (VirtualDisplayController$OneTimeOnDrawListener) target;

                // The draw listener removes itself, so it fires only once.
                drawListener.mView.getViewTreeObserver().removeOnDrawListener(drawListener);

                return;
            }
            case 19: {
                ((JobIntentService) ((zzu) ((DispatchRunnable) target).target).zzc).processorFinished();
                return;
            }
            case 20: {
                // Handles work items one at a time until no queue has any left. Each is completed
                // only after onHandleWork returns.
                while (true) {
                    JobIntentService $compositedService = (JobIntentService) ((zzu) target).zzc;
                    JobIntentService.JobServiceEngineImpl $engineImpl = $compositedService.mJobImpl;
                    JobIntentService.GenericWorkItem gWork = null;

                    // work handed over by the job scheduler comes first
                    if ($engineImpl != null) {
                        Object lock = $engineImpl.mLock;
                        JobWorkItem work = null;

                        synchronized (lock) {
                            JobParameters params = $engineImpl.mParams;
                            if (params != null) {
                                try {
                                    // A SecurityException from dequeueWork is logged and treated
                                    // as no work.
                                    work = params.dequeueWork();
                                } catch (SecurityException e) {
                                    Log.e("JobServiceEngineImpl", "Failed to run mParams.dequeueWork()!", e);
                                }
                            }
                        }

                        if (work != null) {
                            // The intent's extras must be read with the service's class loader.
                            work.getIntent().setExtrasClassLoader($engineImpl.mService.getClassLoader());

                            gWork = new JobIntentService.JobServiceEngineImpl.WrapperWorkItem($engineImpl, work);
                        }
                    }

                    // otherwise fall back to the compat queue
                    if (gWork == null) {
                        // The compat queue is used only when the job scheduler gave no item.
                        ArrayList compatQueue = $compositedService.mCompatQueue;
                        synchronized (compatQueue) {
                            if ($compositedService.mCompatQueue.size() > 0) {
                                gWork = (JobIntentService.GenericWorkItem) $compositedService.mCompatQueue.remove(0);
                            } else {
                                gWork = null;
                            }
                        }
                    }

                    if (gWork == null) {
                        ((Handler) ((zzu) target).zzb).post(new DispatchRunnable(this, 19));
                        return;
                    }

                    ((JobIntentService) ((zzu) target).zzc).onHandleWork(gWork.getIntent());
                    gWork.complete();
                }
            }
            case 21: {
                ((DelayedClientCall) target).realCall.halfClose();
                return;
            }
            case 22: {
                ((DelayedStream$DelayedStreamListener) target).realListener.onReady();
                return;
            }
            case 23: {
                Logger logger = ManagedChannelImpl.logger;
                ((ManagedChannelImpl$LbHelperImpl) target).this$0.refreshNameResolution();
                return;
            }
            case 24: {
                ManagedChannelImpl$RealChannel$PendingCall pendingCall = (ManagedChannelImpl$RealChannel$PendingCall) target;

                ManagedChannelImpl$RealChannel channel = pendingCall.this$1;

                Collection collection = channel.this$0.pendingCalls;

                if (collection != null){
                    // After the last pending call is removed, the channel is marked as not in use
                    // and the collection is set to null, so later runs skip this block.
                    collection.remove(pendingCall);

                    channel = pendingCall.this$1;
                    ManagedChannelImpl channelImpl = channel.this$0;
                    collection = channelImpl.pendingCalls;

                    if (collection.isEmpty()) {
                        channelImpl = channel.this$0;
                        channelImpl.inUseStateAggregator.updateObjectInUse(channelImpl.pendingCallsInUseObject, false);

                        channelImpl = channel.this$0;
                        channelImpl.pendingCalls = null;

                        channelImpl = channel.this$0;
                        // On a channel that is already shutting down, the retry registry is told
                        // as well.
                        if (channelImpl.shutdown.get()) {
                            channelImpl = channel.this$0;
                            channelImpl.uncommittedRetriableStreamsRegistry.onShutdown(ManagedChannelImpl.SHUTDOWN_STATUS);
                        }
                    }
                }
                return;
            }
            case 25: {
                ManagedChannelImpl$SubchannelImpl subchannelImpl = (ManagedChannelImpl$SubchannelImpl) target;

                InternalSubchannel subchannel = subchannelImpl.subchannel;

                Status shutdownStatus = ManagedChannelImpl.SUBCHANNEL_SHUTDOWN_STATUS;

                InternalSubchannel$5 shutdownTask = new InternalSubchannel$5(subchannel, shutdownStatus);

                // The shutdown goes through the subchannel's sync context instead of running on
                // this thread.
                subchannel.syncContext.execute(shutdownTask);
                return;
            }
            case 26: {
                RetriableStream stream = (RetriableStream) target;

                // onReady is passed on only while the stream is not closed.
                if (!stream.isClosed) {
                    stream.masterListener.onReady();
                }
                return;
            }
            case 27: {
                RetriableStream$Sublistener$1RetryBackoffRunnable backoffRunnable = (RetriableStream$Sublistener$1RetryBackoffRunnable) target;

                RetriableStream stream = backoffRunnable.this$1.this$0;

                RetriableStream$Substream substream = backoffRunnable.val$newSubstream;

                Metadata.Key key = RetriableStream.GRPC_PREVIOUS_RPC_ATTEMPTS;
                stream.drain(substream);
                return;
            }
            case 28: {
                RetriableStream$Sublistener sublistener = (RetriableStream$Sublistener) target;
                RetriableStream stream = sublistener.this$0;

                boolean isClosed = stream.isClosed;
                if (!isClosed) {
                    stream.masterListener.onReady();
                }
                return;
            }

            // Every classId not listed above, 29 or higher included, is treated as a name resolver
            // refresh.
            default: {
                RetryingNameResolver resolver = (RetryingNameResolver) target;
                resolver.refresh();
                return;
            }
        }
    }

    public DispatchRunnable(Object target, int classId) {
        this.classId = classId;
        this.target = target;
    }
}
