/*
 * Dispatches several unrelated callback roles through one class. The int kind chosen at
 * construction selects which branch each interface method runs, and target holds the object that
 * branch casts and acts on. Activity results go to a scan listener or to a dismiss callback. apply
 * either starts a processor session or runs SQL on a database, and attachCompleter either records
 * a release completer or propagates a future. execute filters Sentry events and adds the user's
 * identity. For each method, target must have the type that the branch for this kind casts it to.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.arch.core.util.Function;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.SessionProcessorSurface;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.common.util.concurrent.ListenableFuture;
import com.elrilio.android.App;
import com.elrilio.android.MainActivity;
import kotlin.jvm.functions.Function1;
import androidx.core.util.Preconditions;
import app.crypto.EncryptedPrefsFactory;
import kotlin.jvm.functions.Function0;
import android.util.Patterns;
import app.prefs.Preferences;
import app.results.ActivityResultHandlers;
import workarounds.SessionQuirkCheck;

import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.protocol.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ActionCallback implements CallbackToFutureAdapter.Resolver, Function, SessionQuirkCheck.Listener, SentryOptions.BeforeSendCallback, ActivityResultCallback {

    /**
     * Selects the branch in each method; a value not listed in a switch falls to its default
     * branch, so for example kind 3 in apply runs the SQL branch.
     */
    public final int kind;
    /**
     * Cast by each branch to its own type, for example MainActivity for kind 7 in
     * onActivityResult, or the SQL string in the default branch of apply.
     */
    public final Object target;

    public ActionCallback(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onActivityResult(final Object result) {
        switch (kind) {
            case 7: {
                final MainActivity this$0 = (MainActivity) target;
                final ActivityResult activityResult = (ActivityResult) result;

                // The listener is read when the result arrives, so whichever listener is set at
                // that moment receives it; with none set the result is dropped.
                Function1 currentListener = this$0.getQrScanListener();
                if (currentListener != null) {
                    currentListener.invoke(activityResult);
                }
                return;
            }

            default: {
                final ActivityResultHandlers this$00 = (ActivityResultHandlers) target;
                final ActivityResult activityResult = (ActivityResult) result;

                // -1 is Activity.RESULT_OK
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    // Only an OK result fires the dismiss callback; any other result code leaves
                    // it untouched.
                    Function0 callback = this$00.getOnDismiss();
                    if (callback != null) {
                        callback.invoke();
                    }
                }
                return;
            }
        }
    }

    @Override 
    public final Object apply(final Object result) {
        switch (this.kind) {
            case 1: {
                final ProcessorSession this$0 = (ProcessorSession) target;
                final Void unused = (Void) result;
                final ManagedSession session = this$0.captureSession;
                // Runs as the continuation of a Void future; the session must be in state 2 here,
                // otherwise checkState throws IllegalStateException and startSession is never
                // reached.
                Preconditions.checkState(this$0.state == 2, "Invalid state state:" + this$0.state);
                final List<DeferrableSurface> list = this$0.processorSessionConfig.getSurfaces();
                final ArrayList<SessionProcessorSurface> list2 = new ArrayList<SessionProcessorSurface>();

                for (final DeferrableSurface surface : list) {
                    // Every configured surface must be a SessionProcessorSurface; a surface of any
                    // other type aborts the whole start with an exception.
                    Preconditions.checkState(surface instanceof SessionProcessorSurface, "Surface must be SessionProcessorSurface");
                    list2.add((SessionProcessorSurface) surface);
                }

                new SessionSurfaces(session, list2);
                this$0.getClass();
                this$0.sessionProcessor.startSession();
                // State 3 is set only after startSession returns, so the session config and
                // pending capture below are applied to a started session.
                this$0.state = 3;
                if (this$0.sessionConfig != null) {
                    this$0.applySessionConfig(this$0.sessionConfig);
                }
                if (this$0.pendingCaptureConfig != null) {
                    // The pending config is cleared before it is issued, so it is sent once; with
                    // no pending config nothing is issued.
                    final CaptureConfig[] pending = { this$0.pendingCaptureConfig };
                    this$0.pendingCaptureConfig = null;
                    this$0.issueCaptureRequests(Arrays.asList(pending));
                }
                return null;
            }

            default: {
                // target is a SQL statement, run as is on the database that was passed in.
                final SupportSQLiteDatabase database = (SupportSQLiteDatabase) result;
                database.execSQL((String) target);
                return null;
            }
        }
    }

    @Override
    public final String attachCompleter(final CallbackToFutureAdapter.Completer completer) {
        switch (kind) {
            case 0: {
                final ManagedSession regularSession = (ManagedSession) target;

                // Under the session lock, a second release while a completer is still held fails
                // checkState instead of overwriting the first completer; the returned string only
                // labels the future.
                synchronized (regularSession.lock) {
                    Preconditions.checkState(regularSession.releaseCompleter == null, "Release completer expected to be null");
                    regularSession.releaseCompleter = completer;
                    return "Release[session=" + regularSession + "]";
                }
            }

            default: {
                final ListenableFuture<Object> taskFuture = (ListenableFuture) target;
                // The completer finishes with whatever outcome taskFuture ends with.
                Futures.propagate(taskFuture, completer);
                return "nonCancellationPropagating[" + taskFuture + "]";
            }
        }
    }

    @Override
    public final SentryEvent execute(final SentryEvent sentryEvent, final Object obj) {
        final App app = (App)target;
        int flags = App.DEFAULT_FLAGS;

        Context context = app.getApplicationContext();
        // Returning null drops the event, so events are sent only when the diagnostics preference
        // is on, and debug-level events are dropped even then.
        if (!Preferences.get(context).getBoolean("isDiagnosticsEnabled", false) || SentryLevel.DEBUG == sentryEvent.getLevel())
            return null;

        Context applicationContext = app.getApplicationContext();
        final String versionName;
        try {
            // A missing package entry is rethrown unchecked through sneakyThrow, so the failure
            // leaves execute instead of the event being returned.
            versionName = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw sneakyThrow(e);
        }

        Context applicationContext2 = app.getApplicationContext();
        // The stored identity is read again from encrypted preferences for each event.
        String email = EncryptedPrefsFactory.readEncryptedString(
                applicationContext2,
                "fb2ef3e0-8f15-11ec-9e4f-00155d7fefa2",
                "cryptor_prefs");
        // A value matching the email pattern is set as the user's email; anything else, including
        // null (which String.valueOf turns into the text null), is set as the user id. An event
        // with no user object is returned without identity.
        if (Patterns.EMAIL_ADDRESS.matcher(String.valueOf(email)).matches()) {
            User user = sentryEvent.getUser();
            if (user != null) {
                user.setEmail(email);
            }
        } else {
            User user = sentryEvent.getUser();
            if (user != null) {
                user.setId(email);
            }
        }

        return sentryEvent;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked, so at run time the original exception is thrown unchanged;
        // the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
