/*
 * Shows a two-tab pager of trending content. Tab 0 is FragmentTrendingQuotesAllTime and tab 1 is
 * FragmentTrendingAuthors, titled with the poems and poets strings. onCreateView inflates the
 * layout and requests the interstitial. onActivityCreated then finds the pager and the tabs in
 * getView() and links them, so it depends on that layout already existing.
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

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.tabs.TabLayout;
import com.valtevik.siirler.Functions.AMLFunctions;
import com.valtevik.siirler.Functions.Constants;

public class FragmentTrending extends Fragment {
    static final int NUM_ITEMS = 2;
    private ViewPagerAdapter mAdapter;
    private ViewPager mPager;
    private TabLayout tabLayout;
    InterstitialAd mInterstitialAd;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        mAdapter = new ViewPagerAdapter(getChildFragmentManager(), NUM_ITEMS);
        mPager = getView().findViewById(R.id.pager);
        tabLayout = getView().findViewById(R.id.tab_layout);
        mPager.setAdapter(mAdapter);
        tabLayout.setupWithViewPager(mPager);
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Repeats the link after the TabLayout's current layout pass, rebuilding the tabs from the
        // adapter's titles.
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
            final ViewGroup container,
            Bundle savedInstanceState) {
        AMLFunctions.showInterstitialAd(getActivity());

        View view = inflater.inflate(R.layout.fragment_trending, container, false);

        AMLFunctions.firebasePage(getContext(), getActivity(), "Trending");

        final AMLFunctions amlFunctions = new AMLFunctions();
        // showInterstitialAd is reached a second time in the same onCreateView, this time through
        // an instance.
        amlFunctions.showInterstitialAd(getActivity());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();


        // getResources() needs the fragment to be attached, so the title is set only when
        // isAdded() is true.
        if (isAdded()) {
            Constants.actionBar.setTitle(getResources().getString(R.string.title_fragment_trending));
        }
    }

    /**
     * Page count comes from NUM_ITEMS, which is 2. getItem returns the authors page for any
     * position other than 0. getPageTitle returns " " for positions beyond 1.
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
                // and each call builds a new instance.
                return new FragmentTrendingQuotesAllTime();
            }
            else{
                return new FragmentTrendingAuthors();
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
                    return getResources().getString(R.string.poems);
                case 1:
                    return getResources().getString(R.string.poets);
            }
            return " ";
        }
    }

}
