/*
 * Lets subclasses route messages through a PauseHandler that outlives activity recreation. When
 * createPauseHandler returns a handler, onCreate adds a retained headless PauseState fragment,
 * which takes the handler in its own onCreate. It then resumes the handler with the current
 * activity on each onResume and pauses it on onPause. postToPauseHandler sends a message code
 * through that fragment's handler.
 */
package au.net.jalrimex.support;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import au.net.jalrimex.support.helpers.PauseHandler;

public class BaseActivity extends AppCompatActivity {
    PauseHandler mPauseHandler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPauseHandler = createPauseHandler();
        if (mPauseHandler != null) {
            setupPauseHandler();
        }
    }

    protected PauseHandler getPauseHandler() {
        return mPauseHandler;
    }

    void setupPauseHandler() {
        // A recreated activity gets the retained PauseState back from the fragment manager, with the
        // handler that holds any messages queued while paused, so no second one is added.
        if (getSupportFragmentManager().findFragmentByTag(PauseState.TAG) != null) {
            return;
        }
        PauseState pauseState = new PauseState();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(pauseState, PauseState.TAG);
        ft.commit();
    }

    public void postToPauseHandler(int what) {
        // Looks up the fragment rather than using mPauseHandler, so messages reach the retained
        // handler. Nothing is sent when no PauseState is found.
        final PauseState frag = (PauseState)getSupportFragmentManager().findFragmentByTag(PauseState.TAG);
        if (frag != null) {
            frag.handler.sendMessage(frag.handler.obtainMessage(what));
        }
    }

    /**
     * PauseHandler creation should be subclass's responsibility.
     */
    protected PauseHandler createPauseHandler() {
        return null;
    }

    public static final class PauseState extends Fragment {
        static final String TAG = "State";
        public PauseHandler handler = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining keeps this fragment and its handler across configuration changes, so this
            // onCreate runs once and the first handler stays.
            setRetainInstance(true);
            BaseActivity activity = (BaseActivity)getActivity();
            handler = activity.getPauseHandler();
        }

        @Override
        public void onResume() {
            super.onResume();
            handler.setActivity(getActivity());
            handler.resume();
        }

        @Override
        public void onPause() {
            super.onPause();
            handler.pause();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Drops the handler's activity reference once the fragment is finally destroyed.
            handler.setActivity(null);
        }
    }
}
