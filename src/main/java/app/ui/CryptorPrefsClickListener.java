/*
 * Debug click handler that flushes the client options and then shows, in a toast, the key names
 * stored in the encrypted preference file called "cryptor_prefs". Flushing runs before the file is
 * opened and read, so the listed keys are taken after whatever the flush writes.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import app.api.ClientOptions;
import app.api.Flushable;
import app.crypto.EncryptedPrefsFactory;
import java.util.Set;
import kotlin.jvm.internal.Intrinsics;

public final class CryptorPrefsClickListener implements View.OnClickListener
{
    final public DebugOverlayView owner;
    final public ClientOptions sdkOptions;

    public CryptorPrefsClickListener (final DebugOverlayView _owner,
                                      final ClientOptions _sdkOptions
    )
    {
        owner = _owner;
        sdkOptions = _sdkOptions;
    }

    @Override
    public void onClick (final View view)
    {
        DebugOverlayView owner = this.owner;
        ClientOptions sdkOptions = this.sdkOptions;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        Intrinsics.checkNotNullParameter(sdkOptions, "$sdkOptions");
        Context context = owner.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        // The options object must also implement Flushable; otherwise this cast throws
        // ClassCastException when the button is clicked.
        Flushable flushable = (Flushable)sdkOptions;
        flushable.flush();
        SharedPreferences preferences = EncryptedPrefsFactory.openEncryptedPrefs(context, "cryptor_prefs");
        // Only key names are collected, never their values; an empty file shows as "[]".
        Set<String> keySet = preferences.getAll().keySet();
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner.getContext(), keySet.toString(), 1).show();
    }
}
