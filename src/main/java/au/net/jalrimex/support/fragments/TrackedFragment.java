package au.net.jalrimex.support.fragments;

import androidx.fragment.app.Fragment;

import au.net.jalrimex.support.SupportApp;

/**
 * Base fragment that reports its screen name to the app's tracker
 * whenever it comes into the foreground.
 */
public abstract class TrackedFragment extends Fragment {
    @Override
    public void onResume() {
        super.onResume();
        // Reported on every resume, not only the first time the screen is shown.
        SupportApp.getInstance().reportActiveScreen(getTrackedName());
    }

    /**
     * Returns the name of the fragment for tracking
     */
    public abstract String getTrackedName();
}
