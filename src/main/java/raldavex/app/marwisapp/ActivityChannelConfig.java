package raldavex.app.marwisapp;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Hosts the channel list fragment and swaps in the customize fragment on the back stack. The
 * options menu is inflated only while the list is shown.
 */
public class ActivityChannelConfig extends AppCompatActivity {

    private boolean mActionBarMenuVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the activity layout
        setContentView(R.layout.activity_channel_config);

        // Show Action bar menu, unless the restored back stack still holds the customize fragment
        mActionBarMenuVisible = getSupportFragmentManager().getBackStackEntryCount() == 0;

        // Create new fragment and transaction
        if (findViewById(R.id.fragment_container) != null) {
            // Check that the activity is using the layout version with
            // the fragment_container FrameLayout
            // If there was a previous savedInstanceState, we don't need the fragment here too
            if (savedInstanceState != null) {
                // After recreation the fragment manager restores the existing fragment, and adding
                // another would duplicate it.
                return;
            }

            // Create a new fragment to be placed in the activity layout
            FragmentChannelList channelListFragment = FragmentChannelList.newInstance();

            // Add the fragment to the 'fragment_container' FrameLayout
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, channelListFragment, "TAG_FRAGMENT_LIST");
            transaction.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() >0)
        {
            // Popping the customize fragment returns to the list, so the menu becomes visible
            // again.
            mActionBarMenuVisible = true;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Initialize the contents of the Activity's standard options menu
        if(mActionBarMenuVisible)
            getMenuInflater().inflate(R.menu.menu_channel_config, menu);

        // Returning true still shows the menu even when nothing was inflated.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (id == android.R.id.home){
            // Up pops the customize fragment. With an empty back stack, it falls through to the
            // default handling.
            if(fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
                mActionBarMenuVisible = true;
                return true;
            }
        }
        else if(id == R.id.channel_customize){
            FragmentEditChannelList editListFragment =
                    (FragmentEditChannelList)fragmentManager.findFragmentByTag("TAG_FRAGMENT_CUSTOMIZE");
            // The customize fragment is already showing, so no second instance is added.
            if(editListFragment != null)
                return super.onOptionsItemSelected(item);

            // Add the fragment to the 'fragment_container' FrameLayout
            editListFragment = FragmentEditChannelList.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Replace together with addToBackStack lets Back or Up restore the list fragment.
            transaction.replace(R.id.fragment_container, editListFragment, "TAG_FRAGMENT_CUSTOMIZE");
            transaction.addToBackStack(null);
            transaction.commit();

            // Hide Action bar menu
            mActionBarMenuVisible = false;
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
