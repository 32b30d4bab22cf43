package app.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 sends the notify password input to VaultUnlockNotifier. Any other kind runs the logged-in
 * check.
 */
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
                // Read on each click, so an empty field is passed as "".
                final String password = owner.viewBinding.notifyPasswordInput.getText().toString();
                a9.a_2.M(a9.a_2.n(), null, new VaultUnlockNotifier(owner, password, null), 3);
            }
            default -> {
                final DebugOverlayView owner = this.owner;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                a9.a_2.M(a9.a_2.n(), null, new IsLoggedInCheck(owner, null), 3);
            }
        }
    }
}
