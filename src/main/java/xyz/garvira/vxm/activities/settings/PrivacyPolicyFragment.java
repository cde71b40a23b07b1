/*
 * Displays the privacy policy, which is stored as an HTML string resource. It inflates its own
 * layout instead of loading preferences and renders the markup into a TextView when the view is
 * created.
 */
package xyz.garvira.vxm.activities.settings;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import xyz.garvira.vxm.R;

public class PrivacyPolicyFragment extends PreferenceFragmentCompat {

    private TextView privacyPolicyText;

    // No preferences are loaded; the layout is inflated in onCreateView
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    private void bindViews(View view) {
        privacyPolicyText = view.findViewById(R.id.tv_privacy_policy);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.privacy_policy_fragment, container, false);

        // Find and cache view references
        bindViews(view);

        // Set up privacy policy HTML text
        setPolicyHtml(privacyPolicyText);

        return view;
    }

    private void setPolicyHtml(TextView textview) {
        final String policy = getResources().getString(R.string.privacy_policy_html);

        // From API 24 the flagged overload renders compact HTML, separating block elements with
        // single line breaks and giving headings their own line-break separator. Older versions
        // only offer the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textview.setText(Html.fromHtml(policy,
                    Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING));
        } else {
            textview.setText(Html.fromHtml(policy));
        }
    }
}
