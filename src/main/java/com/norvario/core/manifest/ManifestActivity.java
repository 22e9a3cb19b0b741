/*
 * Runs the main screen. On create it inflates its layout, ties the pager's visibility to the back
 * stack and requests the manifest from the manifest_url resource with the progress view shown. A
 * parsed manifest fills the pager with a WidgetContainerAdapter built from its widget; a failed
 * request or a parse that throws hides the progress and offers a snackbar whose retry repeats the
 * whole load. The parser keeps the last manifest, which getManifest returns.
 */
package com.norvario.core.manifest;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.norvario.core.R;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.base.OCVFragment;
import com.norvario.core.models.AppManifest;
import com.norvario.core.parsers.ManifestParser;
import com.norvario.core.transactions.ReturnDelegate;
import com.norvario.core.widget.WidgetContainerAdapter;

/** The launcher: loads the app manifest and shows the home widget pager; features open over it. */
public class ManifestActivity extends CoordinatorActivity {
    public final ManifestParser parser = new ManifestParser();
    private boolean silenceBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manifest);
        // Shows the pager only when the back stack is empty, so a feature opened over it hides it
        // and popping the last one shows it again.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> findViewById(R.id.pager).setVisibility(
                getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE));
        loadManifest();
    }

    private void loadManifest() {
        // Retry calls this again, so each attempt shows the progress anew.
        startLoading();
        getApiCoordinator().GET(getString(R.string.manifest_url), new ReturnDelegate<String>() {
            @Override
            public void receive(String value) {
                stopLoading();
                AppManifest manifest;
                try {
                    // A parse that throws goes through error below, like a network failure.
                    manifest = parser.parse(value);
                } catch (Exception e) {
                    error(e.getMessage());
                    return;
                }
                ViewPager2 pager = findViewById(R.id.pager);
                pager.setAdapter(new WidgetContainerAdapter(ManifestActivity.this, manifest.getWidget(),
                        getString(R.string.aws_api_key), false));
            }

            @Override
            public void error(String error) {
                stopLoading();
                // The retry action calls loadManifest, which sends a new request.
                displaySnackbar("The content could not be loaded. Would you like to retry?", v -> loadManifest());
            }
        });
    }

    public AppManifest getManifest() {
        return parser.getAppManifest();
    }

    public String getLanguageCode() {
        // Takes the first configured locale, so a Spanish first locale gives "es".
        return getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Override
    public void startLoading() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    public void showCacheMessage() {
        displaySnackbar("No connection: showing the saved content.", null);
    }

    public void displaySnackbar(String message, View.OnClickListener retry) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.root), message,
                retry == null ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE);
        if (retry != null) snackbar.setAction("Retry", retry);
        snackbar.show();
    }

    /** While silenced, Back goes to the shown feature fragment. */
    public void setSilenceBack(boolean silence) {
        silenceBack = silence;
    }

    @Override
    public void onBackPressed() {
        // When silenced and the feature container holds an OCVFragment, only that fragment sees
        // Back, whatever it returns; otherwise the activity handles Back as usual.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.feature);
        if (silenceBack && shown instanceof OCVFragment) ((OCVFragment) shown).onBackPressed();
        else super.onBackPressed();
    }
}
