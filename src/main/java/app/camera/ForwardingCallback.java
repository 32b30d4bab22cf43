/*
 * Dispatches a second set of callback roles, again with kind selecting the branch and target the
 * object it acts on. onComplete and onCommitContent ignore kind and cast target to an Activity or
 * a View. Activity results go either to a result handler or to a web file chooser's pending
 * callback. apply either reads a held value or runs a database task, and a completed review flow
 * increments a stored counter. Content committed from the keyboard is passed to a view, and
 * attachCompleter drives the camera precapture, torch and option-clearing futures.
 */
package app.camera;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputContentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.arch.core.util.Function;
import androidx.camera.camera2.impl.Camera2ImplConfig;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.core.CameraControl;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import java.util.Collections;

import database.DatabaseTask;
import app.prefs.Preferences;
import app.results.ActivityResultHandlers;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import web.FileChooserChromeClient;

public final class ForwardingCallback implements CallbackToFutureAdapter.Resolver, Function,
        InputConnectionCompat.OnCommitContentListener, OnCompleteListener<Void>, ActivityResultCallback {

    public final int kind;
    public final Object target;

    public ForwardingCallback(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onActivityResult(final Object result) {
        switch (kind) {
            case 8: {
                final ActivityResultHandlers this$0 = (ActivityResultHandlers) target;
                final ActivityResult activityResult = (ActivityResult) result;

                this$0.handleResult(activityResult);
                return;
            }

            default: {
                final FileChooserChromeClient this$0 = (FileChooserChromeClient) target;
                final ActivityResult activityResult = (ActivityResult) result;

                // The callback is cleared after one delivery, so each chooser request is answered
                // once; a result that arrives with no pending callback is ignored.
                ValueCallback valueCallback = this$0.filePathCallback;
                if (valueCallback != null) {
                    valueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(activityResult.getResultCode(), activityResult.getData()));
                    this$0.filePathCallback = null;
                }
                return;
            }
        }
    }

    @Override
    public final Object apply(final Object result) {
        switch (kind) {
            case 4: {
                final ValueHolder this$0 = (ValueHolder) target;
                // Returns the held value and ignores the input.
                return this$0.value;
            }

            default: {
                final DatabaseTask this$00 = (DatabaseTask) target;
                // Runs the task on the calling thread, then yields null.
                this$00.run();
                return null;
            }
        }
    }

    @Override
    public final void onComplete(final Task task) {
        Activity activity = (Activity) target;
        final Context applicationContext = activity.getApplicationContext();
        // Read, increment and write back, starting from 0 when the key is absent; for example a
        // stored 2 becomes 3. apply() writes the preference asynchronously.
        int count = Preferences.get(applicationContext).getInt("review_count", 0);
        Preferences.get(applicationContext)
            .edit()
            .putInt("review_count", count + 1)
            .apply();
        Log.v("REVIEW", "Review flow completed");
    }

    @Override
    public final boolean onCommitContent(final InputContentInfoCompat inputContentInfo, final int i, Bundle bundle) {
        final View view = (View) target;
        final int sdkInt = Build.VERSION.SDK_INT;
        boolean consumed = false;
        // Flag 1 asks for read permission on the content URI.
        if (sdkInt >= 25 && (i & 1) != 0) {
            try {
                // If the permission request throws, the content is refused with false and no
                // payload is built.
                inputContentInfo.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return consumed;
            }
            final InputContentInfo info = (InputContentInfo) inputContentInfo.unwrap();
            // The caller's extras are copied rather than changed in place before the platform
            // InputContentInfo is added to them.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
        }
        // The content URI becomes the single clip item, labelled with the content's description.
        final ClipData clip = new ClipData(inputContentInfo.getDescription(), new ClipData.Item(inputContentInfo.getContentUri()));
        // Source 2 marks the content as coming from the input method.
        final ContentInfoCompat.Builder builder;
        if (sdkInt >= 31) {
            builder = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD);
        } else {
            builder = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD);
        }
        builder.setLinkUri(inputContentInfo.getLinkUri());
        builder.setExtras(bundle);
        // performReceiveContent returns the part it did not consume; null means the view took
        // everything, and only then is true returned.
        if (ViewCompat.performReceiveContent(view, builder.build()) == null) {
            consumed = true;
        }
        return consumed;
    }

    @Override
    public final String attachCompleter(final CallbackToFutureAdapter.Completer completer) {
        switch (kind) {
            case 0: {
                final CapturePipeline.AePreCaptureTask this$0 = (CapturePipeline.AePreCaptureTask) target;
                final MeteringControl meteringControl = this$0.control.meteringControl;

                // When metering is inactive the completer fails with OperationCanceledException
                // and no request is sent.
                if(meteringControl.active) {
                    final CaptureConfig.Builder builder = new CaptureConfig.Builder();
                    builder.setTemplateType(meteringControl.templateType);
                    builder.setUseRepeatingSurface(true);
                    final MutableOptionsBundle options = MutableOptionsBundle.create();
                    // One request on the repeating surfaces carries the AE precapture trigger
                    // value 1 (START); the completer goes with it inside a
                    // CompleterCaptureCallback.
                    options.insertOption(Camera2ImplConfig.createCaptureRequestOption(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER), 1);
                    builder.addImplementationOptions(new Camera2ImplConfig(OptionsBundle.from(options)));
                    builder.addCameraCaptureCallback(new CompleterCaptureCallback(completer));
                    meteringControl.cameraControl.submitCaptureRequests(Collections.singletonList(builder.build()));
                }
                else {
                    completer.setException(new CameraControl.OperationCanceledException("Camera is not active."));
                }

                // triggered is set on both paths, including when the camera was inactive and
                // nothing was sent.
                this$0.pipelineResult.triggered = true;
                return "AePreCapture";
            }

            case 1: {
                final CapturePipeline.TorchTask this$00 = (CapturePipeline.TorchTask) target;

                // The completer is passed to enableTorch with true, so this future's outcome comes
                // from the torch control.
                this$00.control.torchControl.enableTorch(completer, true);
                return "TorchOn";
            }

            default: {
                Camera2CameraControl cameraControl = (Camera2CameraControl) target;
               // The control's own future completes the completer.
               Futures.propagate(cameraControl.clearCaptureRequestOptions(), completer);
               return "clearCaptureRequestOptions";
            }
        }
    }
}
