package viewbinding

import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Views of the camera_scan_activity layout: the root ConstraintLayout and the camera preview.
 */
class ActivityCameraBinding(
    val root: ConstraintLayout,
    val cameraView: PreviewView
)
