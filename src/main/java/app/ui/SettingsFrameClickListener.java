/*
 * Routes a click to one of three actions by kind, casting the layout to the type that kind
 * expects. Kind 0 asks a PasswordManagerComponent's web view to run the page's native-back-button
 * hook. Kind 1 fires an EnableAutoFillView's skip callback if one is set. Any other kind tells a
 * PinScreen that a wrong PIN was entered. A layout of the wrong type fails with ClassCastException
 * at click time.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;

import app.webbridge.NoOpJsCallback;
import com.elrilio.android.sdk.PasswordManagerComponent;
import com.elrilio.android.sdk.ui.views.EnableAutoFillView;
import com.elrilio.android.sdk.ui.views.PinScreen;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class SettingsFrameClickListener implements View.OnClickListener
{
    final public FrameLayout layout;
    final public int kind;

    public SettingsFrameClickListener (final FrameLayout _layout, final int _kind)
    {
        kind = _kind;
        layout = _layout;
    }

    @Override
    public void onClick (final View v)
    {
        switch (kind)
        {
            case 0 -> {
                final PasswordManagerComponent component = (PasswordManagerComponent)layout;
                Intrinsics.checkNotNullParameter(component, "$component");
                // evaluateJavascript is asynchronous: the click returns without waiting, and any
                // result is delivered to the NoOpJsCallback instance.
                component.getWebInterface().getWebView().evaluateJavascript("window.callWhenNativeBackButton()",
                        new NoOpJsCallback());
            }
            case 1 -> {
                final EnableAutoFillView autoFillView = (EnableAutoFillView)layout;
                int defaultFlags = EnableAutoFillView.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(autoFillView, "this$0");
                final Function0<Unit> listener = autoFillView.skipListener;
                if (listener != null) {
                    listener.invoke();
                }
            }
            default -> {
                final PinScreen screen = (PinScreen)layout;
                int defaultFlags = PinScreen.DEFAULT_FLAGS;
                Intrinsics.checkNotNullParameter(screen, "this$0");
                screen.onWrongPin();
            }
        }
    }
}
