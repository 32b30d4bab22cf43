/*
 * Schedules a fixed local notification when a debug button is clicked, using the
 * DebugOverlayView's notification scheduler and the client class taken from the SDK options. The
 * owner, notification and options are all captured at construction, so each click schedules the
 * same notification again.
 */
package app.ui;

import android.view.View;

import app.api.ClientOptions;
import kotlin.jvm.internal.Intrinsics;
import notification.NotificationData;

public final class LocalNotificationClickListener implements View.OnClickListener
{
    final public NotificationData notification;
    final public DebugOverlayView owner;
    final public ClientOptions sdkOptions;

    public LocalNotificationClickListener (final DebugOverlayView _owner,
                                           final NotificationData _notification,
                                           final ClientOptions _sdkOptions
    )
    {
        owner = _owner;
        notification = _notification;
        sdkOptions = _sdkOptions;
    }

    @Override
    public void onClick (View view)
    {
        DebugOverlayView owner = this.owner;
        NotificationData localNotification = this.notification;
        ClientOptions sdkOptions = this.sdkOptions;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        Intrinsics.checkNotNullParameter(localNotification, "$localNotification");
        Intrinsics.checkNotNullParameter(sdkOptions, "$sdkOptions");
        // The client class is read from the options on each click rather than cached here, so a
        // change to the options between clicks is reflected.
        owner.getNotificationScheduler().scheduleNotification(localNotification, sdkOptions.getClientClass());
    }
}
