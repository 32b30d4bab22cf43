/*
 * Dispatches a click to one of five actions, where kind decides both the action and the type that
 * target is cast to. Kind 0 is a DebugOverlayView, 1 a PasswordManagerComponent, 2 an
 * EnableAutoFillView, 3 a PinScreen, and any other value a PinSettingsDialog. Because target is
 * held as Object, a wrong pairing only shows up as a ClassCastException when clicked. Most
 * branches fire an optional callback or forward a single call, while kind 0 starts a coroutine.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.elrilio.android.sdk.PasswordManagerComponent;
import com.elrilio.android.sdk.ui.views.EnableAutoFillView;
import com.elrilio.android.sdk.ui.views.PinScreen;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

public final class SettingsDialogClickListener implements View.OnClickListener
{
    final public Object target;
    final public int kind;

    public SettingsDialogClickListener (final int _kind, final Object _target)
    {
        kind = _kind;
        target = _target;
    }

    @Override
    public void onClick (final View v)
    {
        switch (kind)
        {
            case 0 -> {
                final DebugOverlayView owner = (DebugOverlayView)target;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                // The pairing-id text is read on the click thread before launching, so the
                // coroutine works with the value present at click time even if the field changes
                // later.
                final String password = owner.viewBinding.pairingIdInput.getText().toString();
                BuildersKt.launch(CoroutineScopeKt.MainScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, continuation) -> VaultUnlockerKt.vaultUnlocker(owner, password, continuation));
            }
            case 1 -> {
                final PasswordManagerComponent component = (PasswordManagerComponent)target;
                Intrinsics.checkNotNullParameter(component, "$component");
                component.notifyResume();
            }
            case 2 -> {
                final EnableAutoFillView autoFillView = (EnableAutoFillView)target;
                int defaultFlags = EnableAutoFillView.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(autoFillView, "this$0");
                // A null callback is skipped, so a click before a listener is assigned does
                // nothing.
                final Function0<Unit> listener = autoFillView.enableAutoFillListener;
                if (listener != null) {
                    listener.invoke();
                }
            }
            case 3 -> {
                final PinScreen screen = (PinScreen)target;
                int defaultFlags = PinScreen.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(screen, "this$0");
                final Function0<Unit> listener = screen.logoutListener;
                if (listener != null) {
                    listener.invoke();
                }
            }
            default -> {
                final PinSettingsDialog owner = (PinSettingsDialog)target;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                final Dialog dialog = owner.getDialog();
                // getDialog() can return null, in which case the click is ignored.
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        }
    }
}
