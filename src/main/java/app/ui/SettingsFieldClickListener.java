/*
 * Debug click handler with two actions chosen by kind, each launching a coroutine on a fresh main
 * scope for the overlay. Kind 0 passes the master-password field's text to vaultUnlockNotifier,
 * and any other kind runs isLoggedInCheck.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

public final class SettingsFieldClickListener implements View.OnClickListener
{
    final public DebugOverlayView owner;
    final public int kind;

    public SettingsFieldClickListener (final DebugOverlayView _owner, final int _kind)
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
                // The text is captured before the launch, so the coroutine uses the value present
                // at click time.
                final String password = owner.viewBinding.masterPasswordInput.getText().toString();
                BuildersKt.launch(CoroutineScopeKt.MainScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, continuation) -> VaultUnlockNotifierKt.vaultUnlockNotifier(owner, password, continuation));
            }
            default -> {
                final DebugOverlayView owner = this.owner;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                // Each click starts a separate coroutine, so rapid clicks can leave several checks
                // in flight at once.
                BuildersKt.launch(CoroutineScopeKt.MainScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, continuation) -> IsLoggedInCheckKt.isLoggedInCheck(owner, continuation));
            }
        }
    }
}
