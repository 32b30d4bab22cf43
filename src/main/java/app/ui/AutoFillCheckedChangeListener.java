/*
 * Relays checked-state changes from a compound button to the PinSettingsDialog's optional Boolean
 * callback, passing the new state through unchanged.
 */
package app.ui;

import android.widget.CompoundButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class AutoFillCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{
    final public PinSettingsDialog fragment;

    public AutoFillCheckedChangeListener (final PinSettingsDialog _fragment)
    {
        fragment = _fragment;
    }

    @Override
    public void onCheckedChanged (final CompoundButton button, final boolean isChecked)
    {
        final PinSettingsDialog fragment = this.fragment;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        // The callback is read from the dialog on every change, so one assigned after this
        // listener was attached still receives events; while it is null, changes are dropped.
        final Function1<? super Boolean, Unit> listener = fragment.onCheckedChanged;
        if (listener != null) {
            listener.invoke(isChecked);
        }
    }
}
