/*
 * Shows an about screen with app information text and three link buttons for email, website and
 * Twitter. The preference framework loads nothing here; instead onCreateView inflates a plain
 * layout, fills the info text and registers this fragment as the click listener of each button.
 * onClick maps the tapped view to a link intent and starts it, showing an error toast if starting
 * fails.
 */
package xyz.garvira.vxm.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceFragmentCompat;

import app.chat.LinkIntents;

import xyz.garvira.vxm.R;
import xyz.garvira.vxm.utils.MyApp;

public class AboutFragment extends PreferenceFragmentCompat implements View.OnClickListener {

    private ImageButton emailButton;
    private ImageButton websiteButton;
    private ImageButton twitterButton;
    private TextView appInfoText;

    // Intentionally empty
    private static void logEvent(String event) {
    }

    // No preferences are loaded; the layout is inflated in onCreateView
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    private void bindViews(View view) {
        emailButton = view.findViewById(R.id.email_btn);
        websiteButton = view.findViewById(R.id.website_btn);
        twitterButton = view.findViewById(R.id.twitter_btn);
        appInfoText = view.findViewById(R.id.tv_app_info);
    }

    /**
     * Views other than the three buttons leave intent null, so nothing starts. The website address
     * comes from a string resource, while the email and Twitter intents are built entirely by
     * LinkIntents.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;

        switch (v.getId()) {
            case R.id.email_btn:
                intent = LinkIntents.emailIntent(getActivity());
                break;

            case R.id.website_btn:
                String url = MyApp.context().getString(R.string.website);
                intent = LinkIntents.websiteIntent(url);
                break;

            case R.id.twitter_btn:
                intent = LinkIntents.twitterIntent();
                break;
        }

        if (intent != null) {
            // startActivity throws, for example ActivityNotFoundException, when no installed app
            // handles the intent; the catch turns that into a toast instead of a crash.
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onOptionsItemSelected below is called for this fragment.
        setHasOptionsMenu(true);

        logEvent("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);

        logEvent("onCreateView");

        // Find and cache view references
        bindViews(view);

        // Replace app name in the Info text
        final String appInfo = String.format(getString(R.string.app_info), getString(R.string.app_name));
        // app_info is used as a format pattern whose single argument is the app name.
        appInfoText.setText(appInfo);

        // Add onclick listeners on the link buttons
        emailButton.setOnClickListener(this);
        websiteButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation is handled in the hosting activity
            // Returning false so that the activity handles it.
            case android.R.id.home:
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
