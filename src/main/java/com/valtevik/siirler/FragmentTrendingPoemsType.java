/*
 * Shows a three-tab pager of trending poems: daily, weekly and all-time fragments, titled with the
 * daily, weekly and all_time strings. onCreateView inflates the layout. onActivityCreated then
 * finds the pager and the tabs in getView() and links them through the child fragment manager,
 * re-linking once more after the TabLayout's layout pass.
 */
package com.valtevik.siirler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.tabs.TabLayout;

public class FragmentTrendingPoemsType extends Fragment {
    static final int NUM_ITEMS = 3;
    private ViewPagerAdapter mAdapter;
    private ViewPager mPager;
    private TabLayout tabLayout;
    InterstitialAd mInterstitialAd;
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new ViewPagerAdapter(getChildFragmentManager(), NUM_ITEMS);
        mPager = getView().findViewById(R.id.pager);
        tabLayout = getView().findViewById(R.id.tab_layout);
        mPager.setAdapter(mAdapter);
        tabLayout.setupWithViewPager(mPager);
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(mPager);
            }
        });


    }


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // This layout must contain R.id.pager and R.id.tab_layout, which onActivityCreated looks
        // up.
        View view = inflater.inflate(R.layout.fragment_trending_quotes_type, container, false);
        return view;
    }
    /**
     * Page count comes from NUM_ITEMS, which is 3. getItem returns the daily page at 0, the weekly
     * page at 1 and the all-time page at any other position. getPageTitle returns " " for
     * positions past 2.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        // Get the number of tabs
        int mNumOfTabs;

        //Constructor to the class
        public ViewPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        //Overriding method getItem
        @Override
        public Fragment getItem(int position) {
            //Returning the current tabs
            if(position == 0)
            {
                // FragmentPagerAdapter calls getItem only for pages it has not already created,
                // and each call builds a new fragment.
                FragmentTrendingQuotesDaily tab1 = new FragmentTrendingQuotesDaily();
                return tab1;
            }
            else if (position == 1)
            {
                FragmentTrendingQuotesWeekly tab2 = new FragmentTrendingQuotesWeekly();
                return tab2;
            }
            else
            {
                FragmentTrendingQuotesAllTime tab3 = new FragmentTrendingQuotesAllTime();
                return tab3;
            }

        }

        //Overriden method getCount to get the number of tabs
        @Override
        public int getCount() {
            return mNumOfTabs;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.daily);
                case 1:
                    return getResources().getString(R.string.weekly);
                case 2:
                    return getResources().getString(R.string.all_time);
            }
            return " ";
        }
    }


}
