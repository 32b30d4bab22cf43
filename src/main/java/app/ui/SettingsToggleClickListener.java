/*
 * Debug click handler with three actions chosen by kind. Kind 0 toggles the overlay view inside
 * the DebugOverlayView between visible and invisible. Kind 1 and any other kind each launch a
 * coroutine on a new main scope, running the vault-unlock status check or the current-screen check
 * respectively.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

public final class SettingsToggleClickListener implements View.OnClickListener
{
    final public DebugOverlayView owner;
    final public int kind;

    public SettingsToggleClickListener (final DebugOverlayView _owner, final int _kind)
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
                // Only VISIBLE counts as shown, so an overlay that is INVISIBLE or GONE becomes
                // VISIBLE on click.
                if (owner.viewBinding.overlay.getVisibility() == View.VISIBLE) {
                    // INVISIBLE, unlike GONE, keeps the overlay's layout space, so hiding it does
                    // not shift surrounding views.
                    owner.viewBinding.overlay.setVisibility(View.INVISIBLE);
                } else {
                    owner.viewBinding.overlay.setVisibility(View.VISIBLE);
                }
            }
            case 1 -> {
                final DebugOverlayView owner = this.owner;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                BuildersKt.launch(CoroutineScopeKt.MainScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, continuation) -> VaultUnlockStatusCheckKt.vaultUnlockStatusCheck(owner, continuation));
            }
            default -> {
                final DebugOverlayView owner = this.owner;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                BuildersKt.launch(CoroutineScopeKt.MainScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, continuation) -> CurrentScreenCheckKt.currentScreenCheck(owner, continuation));
            }
        }
    }
}
