package au.net.jalrimex.support.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.SupportApp;
import au.net.jalrimex.support.views.MenuListAdapter;

/**
 * The navigation drawer's menu. Rows are in the order of SupportActivity's positions kMyAccount
 * (0) to kLogout (7); a tapped row goes to the host activity through NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment {
    static final String TAG = "jalrimex-support:NavigationDrawerFragment";

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    // -1 until a row is selected, so the first selection is never "same".
    private int mCurrentSelectedPosition = -1;
    private boolean mFromSavedInstanceState;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement NavigationDrawerCallbacks; otherwise this cast throws.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected, which hands the home button to the drawer toggle.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, -1);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // One icon per row of R.array.menu_options, in the same order.
        mDrawerListView.setAdapter(new MenuListAdapter(getActivity(),
                getResources().getStringArray(R.array.menu_options),
                new int[]{R.drawable.menu_account, R.drawable.menu_contact, R.drawable.menu_contact_details,
                        R.drawable.menu_payment, R.drawable.menu_password, R.drawable.menu_invoices,
                        R.drawable.menu_help, R.drawable.menu_logout}));

        if (mCurrentSelectedPosition >= 0) {
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        }
        return mDrawerListView;
    }

    /**
     * Called by the activity once its content view is set. On a first creation this selects row 0,
     * so the activity opens My Account; after recreation the fragment manager restores the screens
     * and only the checked row is kept.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Ties the action bar's home button and the drawer together.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                SupportApp.getInstance().reportMenuOpened();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                SupportApp.getInstance().reportMenuClosed();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Synced once the layout has run, so the indicator matches the drawer's restored state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        if (!mFromSavedInstanceState) {
            selectItem(SupportActivity.kMyAccount);
        }
    }

    /**
     * Closes the drawer, tells the activity (same is true when the row was already selected) and
     * records the row as selected.
     */
    private void selectItem(int position) {
        boolean same = (position == mCurrentSelectedPosition);

        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position, same);
        }

        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration to the drawer toggle component.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens and closes the drawer.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected. same is true when the row was
         * already the selected one.
         */
        void onNavigationDrawerItemSelected(int position, boolean same);
    }
}
