/*
 * Builds a localized "learn more" string for the auto-fill prompt and hands it to the
 * EnableAutoFillView's learnMoreListener. The app language is first normalized and then mapped to
 * a numeric code by an exact, case-sensitive match. That code is formatted with three fixed
 * arguments into the sp_auto_fill_learn_more_url resource. If the view has no listener set, the
 * formatted string is built and then dropped.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import app.helpers.LanguageHelper;
import com.elrilio.android.R;
import com.elrilio.android.sdk.ui.views.EnableAutoFillView;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class LearnMoreClickListener implements View.OnClickListener
{
    final public Context context;
    final public EnableAutoFillView view;

    public LearnMoreClickListener (final Context _context, final EnableAutoFillView _view)
    {
        context = _context;
        view = _view;
    }

    @Override
    public void onClick (final View v)
    {
        final Context context = this.context;
        final EnableAutoFillView view = this.view;
        final int defaultFlags = EnableAutoFillView.DEFAULT_FLAGS;
        Intrinsics.checkNotNullParameter(context, "$context");
        Intrinsics.checkNotNullParameter(view, "this$0");
        // The language may be null, and null is treated the same as "en".
        String topic = LanguageHelper.getLanguage(context);
        // Replacing null here also keeps the string switch below from throwing
        // NullPointerException, since switching on a null String throws.
        if (Intrinsics.areEqual(topic, "en") || topic == null) {
            topic = "en-US";
        }
        // Any tag not matched exactly keeps this code. For example, "de" gives 1031, but "pt"
        // gives 1033 because only "pt-BR" is listed. Likewise "sv" gives 1033 because only
        // lowercase "sv-se" is listed, and the normalized "en-US" also lands on the default.
        Integer langCode = 1033;  // en-US default
        switch (topic)
        {
            case "bg" -> langCode = 1026;
            case "cs" -> langCode = 1029;
            case "da" -> langCode = 1030;
            case "de" -> langCode = 1031;
            case "el" -> langCode = 1032;
            case "es-CL" -> langCode = 13322;
            case "es" -> langCode = 3082;
            case "fr-CA" -> langCode = 3084;
            case "fr" -> langCode = 1036;
            case "fi" -> langCode = 1035;
            case "ro" -> langCode = 1048;
            case "hu" -> langCode = 1038;
            case "vi" -> langCode = 1066;
            case "th" -> langCode = 1054;
            case "tr" -> langCode = 1055;
            case "sv-se" -> langCode = 1053;
            case "id" -> langCode = 1057;
            case "et" -> langCode = 1061;
            case "sl" -> langCode = 1060;
            case "sh" -> langCode = 2074;
            case "pt-BR" -> langCode = 1046;
            case "zh-TW" -> langCode = 1028;
            case "zh-CN" -> langCode = 2052;
            case "ko" -> langCode = 1042;
            case "ja" -> langCode = 1041;
            case "ar-EG" -> langCode = 3073;
            case "sk" -> langCode = 1051;
            case "nl" -> langCode = 1043;
            case "pl" -> langCode = 1045;
            case "hr" -> langCode = 1050;
            case "lt" -> langCode = 1063;
            case "he" -> langCode = 1037;
            case "nb" -> langCode = 1044;
            case "lv" -> langCode = 1062;
            case "kk" -> langCode = 1087;
            case "uk" -> langCode = 1058;
            case "ru" -> langCode = 1049;
            case "it" -> langCode = 1040;
            case "en" -> langCode = 1033;
            default -> langCode = 1033;
        }
        // Formats the resource with four arguments, with the numeric code passed as the third. The
        // whole formatted string, not just the code, is what the listener receives.
        final String languageCode = context.getResources().getString(
                R.string.sp_auto_fill_learn_more_url, "password_manager", "3",
                langCode.toString(), "getting_started_app");
        Intrinsics.checkNotNullExpressionValue(languageCode, "context.resources.getStr\u2026icCode.toString(), topic)");
        // The listener is read at click time, so one set on the view after this object was created
        // is still used; when it is null, the string is discarded.
        final Function1<? super String, Unit> listener = view.learnMoreListener;
        if (listener != null) {
            listener.invoke(languageCode);
        }
    }
}
