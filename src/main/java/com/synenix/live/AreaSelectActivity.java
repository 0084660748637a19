/*
 * Lets the user pick an address in three steps (province, city, district), each listed by an
 * AreaFragment for that level. onFragmentInteraction stores each picked name in addressParts and
 * adds the next level's fragment over the hidden previous one on the back stack. The district pick
 * returns the whole map as the activity result and finishes. The home button walks back one level
 * at a time, and the fragment references and map survive recreation through the saved state.
 */
package com.synenix.live;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.synenix.live.bean.Area;
import com.synenix.live.fragment.AreaFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AreaSelectActivity extends AppCompatActivity implements AreaFragment.OnFragmentInteractionListener {

    private Fragment rootFragment;
    private Fragment cityFragment;
    /**
     * Collects provName, cityName and districtName as they are picked. A HashMap is Serializable,
     * so it can go into both the Bundle and the result Intent.
     */
    private Map addressParts = new HashMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_select);
        // Only a fresh start adds the root list. After recreation the FragmentManager restores the
        // fragments itself, and only the references and the map are read back.
        if (savedInstanceState == null) {
            rootFragment = AreaFragment.newInstance("", 1);
            getSupportFragmentManager().beginTransaction().replace(R.id.content, rootFragment).commit();
        } else {
            FragmentManager manager = getSupportFragmentManager();
            rootFragment = manager.getFragment(savedInstanceState, "rootFragment");
            cityFragment = manager.getFragment(savedInstanceState, "cityFragment");
            addressParts = (Map) savedInstanceState.getSerializable("addressParts");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager manager = getSupportFragmentManager();
        // putFragment needs an attached fragment, hence the isAdded checks.
        if (rootFragment != null && rootFragment.isAdded()) {
            manager.putFragment(outState, "rootFragment", rootFragment);
        }
        if (cityFragment != null && cityFragment.isAdded()) {
            manager.putFragment(outState, "cityFragment", cityFragment);
        }
        outState.putSerializable("addressParts", (Serializable) addressParts);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                FragmentManager manager = getSupportFragmentManager();
                // Each level after the province was added to the back stack, so popping returns to
                // the previous list. With nothing left, the screen closes without setting a
                // result.
                if (manager.getBackStackEntryCount() > 0) {
                    manager.popBackStack();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
        return true;
    }


    @Override
    public void onFragmentInteraction(Area area) {
        if (area != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Popping back from a deeper level also reverses its hide, but the names already in
            // the map stay until a new pick overwrites them.
            switch (area.getLevel()) {
                case 1:
                    addressParts.put("provName", area.getAreaName());
                    transaction.hide(rootFragment);
                    cityFragment = AreaFragment.newInstance(area.getAreaName(), 2);
                    transaction.add(R.id.content, cityFragment).addToBackStack(null).commit();
                    break;
                case 2:
                    addressParts.put("cityName", area.getAreaName());
                    transaction.hide(cityFragment);
                    // The district fragment is not kept in a field, so onSaveInstanceState does
                    // not save a reference to it.
                    transaction.add(R.id.content, AreaFragment.newInstance(area.getAreaName(), 3)).addToBackStack(null).commit();
                    break;
                case 3:
                    addressParts.put("districtName", area.getAreaName());

                    Intent intent = new Intent();
                    // The caller reads the map under addressInfo, with the keys provName, cityName
                    // and districtName.
                    intent.putExtra("addressInfo", (Serializable) addressParts);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports pause and resume to the Umeng analytics agent, which expects the two calls
        // paired for each activity.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
