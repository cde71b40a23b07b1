/*
 * Builds intents that hand the app's files, support email address and web links to other apps.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.utils.MyApp;

/** Intents that open the app's files and its contact links in other apps. */
public abstract class LinkIntents {

    /** Opens a local file in an app that shows its type, through the app's FileProvider. */
    public static Intent buildViewIntent(String path) {
        Context context = MyApp.context();
        // The authority must match the FileProvider declared for the package plus ".provider", and
        // the file must lie in a folder that provider shares, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
        // The read grant lets the receiving app open the content Uri without storage permission;
        // the MIME type comes from the file's path.
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, StringUtils.getMimeType(path))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public static Intent emailIntent(Context context) {
        // SENDTO with a mailto Uri limits the choice to email apps; the app name is the subject.
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
    }

    public static Intent websiteIntent(String url) {
        // The url must include its scheme for an app that views web links to take it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static Intent twitterIntent() {
        // The link is the url kept in the app's string resources.
        return websiteIntent(MyApp.context().getString(R.string.twitter_url));
    }
}
