package app.ui

import android.view.View
import android.widget.AdapterView
import navigation.Routes

internal class RouteSelectionListener(private val overlay: DebugOverlayView) : AdapterView.OnItemSelectedListener  {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // position indexes Routes.ALL, so the spinner items must use the same order.
        overlay.pwmComponent.webInterface.redirectToRoute(Routes.ALL[position])
    }

    /**
     * Clearing the selection leaves the current route unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
