/*
 * Click handler shared by two screens, which picks its behavior from the kind code given at
 * construction. Kind 0 treats the layout as a NotLoggedInScreen and fires its open-app callback.
 * Every other kind treats it as a PinScreen and fires its settings-button callback; a null
 * callback makes the click do nothing.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;

import com.elrilio.android.sdk.ui.views.NotLoggedInScreen;
import com.elrilio.android.sdk.ui.views.PinScreen;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class NotLoggedInClickListener implements View.OnClickListener
{
    final public FrameLayout layout;
    final public int kind;

    /**
     * The caller must pair kind with the matching layout type. A mismatch is not caught here and
     * surfaces as a ClassCastException on the first click.
     */
    public NotLoggedInClickListener (final FrameLayout layout, final int _kind)
    {
        kind = _kind;
        this.layout = layout;
    }

    @Override
    public void onClick (final View v)
    {
        switch (kind)
        {
            case 0 -> {
                final NotLoggedInScreen screen = (NotLoggedInScreen)layout;
                int defaultFlags = NotLoggedInScreen.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(screen, "this$0");
                final Function0<Unit> listener = screen.openAppListener;
                if (listener != null) {
                    listener.invoke();
                }
            }
            default -> {
                final PinScreen screen = (PinScreen)layout;
                int defaultFlags = PinScreen.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(screen, "this$0");
                final Function0<Unit> listener = screen.settingsButtonListener;
                if (listener != null) {
                    listener.invoke();
                }
            }
        }
    }
}
