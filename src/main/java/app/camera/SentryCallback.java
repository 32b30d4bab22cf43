/*
 * Provides small function and Sentry configuration callbacks selected by kind. apply maps a Void
 * result to true and a list to null. It maps a database to its attached databases for kind 3 and
 * to its path for any other kind. configure leaves the options unchanged.
 */
package app.camera;

import androidx.arch.core.util.Function;
import androidx.sqlite.db.SupportSQLiteDatabase;

import io.sentry.Sentry;
import io.sentry.SentryOptions;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

import java.util.List;

public final class SentryCallback implements Function, Sentry.OptionsConfiguration {

    public final int kind;

    public SentryCallback(final int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(final Object result) {
        switch (kind) {
            case 0: {

                final Void unused = (Void) result;
                return Boolean.TRUE;
            }

            case 1: {
                final List list = (List) result;
                return null;
            }

            case 3: {

                return ((SupportSQLiteDatabase) result).getAttachedDbs();
            }

            default: {

                // Reached for kind 2 and for any kind other than 0, 1 and 3.
                return ((SupportSQLiteDatabase) result).getPath();
            }
        }
    }

    @Override
    public final void configure(final SentryOptions sentryOptions) {
        // SentryAndroid.init's default configuration leaves the options as they are.
    }
}
