/*
 * Debug click handler whose action is picked by the kind code. Kind 0 launches a coroutine that
 * runs the region setter for the overlay. Kind 1 steps a stored root-detection override through
 * three states and then refreshes the displayed root status. Any other kind logs the component in
 * with fixed demo credentials.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import app.model.LoginCredentials;
import app.prefs.Preferences;
import app.security.RootStatePreferences;
import kotlin.jvm.internal.Intrinsics;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

public final class SettingsActionClickListener implements View.OnClickListener
{
    final public DebugOverlayView owner;
    final public int kind;

    public SettingsActionClickListener (final DebugOverlayView _owner, final int _kind)
    {
        kind = _kind;
        owner = _owner;
    }

    @Override
    public void onClick (final View v)
    {
        switch (kind)
        {
            case 0 -> {
                final DebugOverlayView owner = this.owner;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                // A new main-thread scope is created on every click, and the launched coroutine
                // runs regionSetter with the overlay; the click returns without waiting for it.
                BuildersKt.launch(CoroutineScopeKt.MainScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, continuation) -> RegionSetterKt.regionSetter(owner, continuation));
            }
            case 1 -> {
                final DebugOverlayView owner = this.owner;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                final Context context = owner.getContext();
                Intrinsics.checkNotNullExpressionValue(context, "context");
                final SharedPreferences preferences = Preferences.get(context);
                Boolean isRooted;
                // contains() separates "never set" from a stored false; getBoolean alone would
                // report false for both.
                if (preferences.contains("DEBUG_isDeviceRooted")) {
                    isRooted = preferences.getBoolean("DEBUG_isDeviceRooted", false);
                } else {
                    isRooted = null;
                }
                // Cycles the debug root override: unset -> false -> true -> unset
                if (isRooted == null) {
                    final Context context1 = owner.getContext();
                    Intrinsics.checkNotNullExpressionValue(context1, "context");
                    // The cycle only advances if setRootedOverride stores its value under the
                    // DEBUG_isDeviceRooted key read from Preferences.get; otherwise every click
                    // repeats the same branch.
                    RootStatePreferences.setRootedOverride(context1, Boolean.FALSE);
                } else if (Intrinsics.areEqual(isRooted, Boolean.FALSE)) {
                    final Context context1 = owner.getContext();
                    Intrinsics.checkNotNullExpressionValue(context1, "context");
                    RootStatePreferences.setRootedOverride(context1, Boolean.TRUE);
                } else {
                    final Context context1 = owner.getContext();
                    Intrinsics.checkNotNullExpressionValue(context1, "context");
                    RootStatePreferences.setRootedOverride(context1, null);
                }
                // Runs after the override is written, so the status shown reflects the new value.
                owner.showRootStatus();
            }
            default -> {
                final DebugOverlayView owner = this.owner;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                // The credentials are fixed literals, and login is called directly on the click
                // thread rather than in a coroutine.
                owner.getPwmComponent().login(new LoginCredentials("demo.user@mail.example",
                        "YOUR_TEST_PASSWORD"));
            }
        }
    }
}
