/*
 * Reads the search text from its arguments, sets the screen title, shows an interstitial ad and
 * logs a page event while inflating a layout that holds a pager and a tab row. Once the activity
 * is created, a pager adapter on the child fragment manager supplies two pages: the poem results
 * fragment at position 0 and an author results fragment otherwise, each given a bundle carrying
 * the same search text. Tab titles come from string resources by position.
 */
package com.valtevik.siirler;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valtevik.siirler.Functions.AMLFunctions;

public class FragmentSearchResultType extends Fragment {
    private TabLayout tabLayout;
    View view;
    private String searchText;

    Activity titleChange;

    private ViewPagerAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Must match the positions handled in getItem and getPageTitle: with 2, only positions 0 and 1
     * are requested.
     */
    static final int NUM_ITEMS = 2;

    /**
     * Runs after onCreateView, so getView returns the layout inflated there and the pager and tab
     * row can be found in it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child fragment manager keeps the result pages nested inside this fragment rather
        // than in the activity.
        mAdapter = new ViewPagerAdapter(getChildFragmentManager(), NUM_ITEMS);

        // Set up the ViewPager with the sections adapter.
        mPager = getView().findViewById(R.id.pager);
        tabLayout = getView().findViewById(R.id.tab_layout);
        mPager.setAdapter(mAdapter);
        tabLayout.setupWithViewPager(mPager);
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Binds the tabs to the pager again in a task posted to the UI thread, so it runs after
        // the current pass finishes.
        tabLayout.post(new Runnable() {

            @Override
            public void run() {
                tabLayout.setupWithViewPager(mPager);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Getting searched text from arguments
        Bundle args = getArguments();
        // Arguments must be set with a "searchText" entry before the fragment is shown; with no
        // arguments this line throws.
        searchText = args.getString("searchText");

        // Show ad at this point
        AMLFunctions.showInterstitialAd(getActivity());

        // Set title bar
        titleChange = getActivity();
        titleChange.setTitle(getResources().getString(R.string.title_fragment_fav_type));
        view = inflater.inflate(R.layout.fragment_fav_type, container, false);

        // Send firebase page event
        AMLFunctions.firebasePage(getContext(), getActivity(),"Favorites");
        return view;
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        int mNumOfTabs;
        public ViewPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        /**
         * Specifies tab count
         * @return tab counter
         */
        public int getCount() {
            return mNumOfTabs;
        }

        /**
         * Determines fragments to be added to tabs
         * @return fragment to be add to tab
         */
        @Override
        public Fragment getItem(int position) {

            // A new bundle is built on each call, so each page holds its own arguments.
            Bundle arg = new Bundle();
            arg.putString("searchText", searchText);

            // Based on position add fragment to each tab
            switch (position) {
                case 0:
                    FragmentSearchResultPoems tab1 = new FragmentSearchResultPoems();
                    tab1.setArguments(arg);
                    return tab1;
                // Position 1, and any other position besides 0, gets the author results page.
                default:
                    FragmentSearchResultAuthors tab2 = new FragmentSearchResultAuthors();
                    tab2.setArguments(arg);
                    return tab2;
            }
        }

        /**
         * Determines titles of tabs
         * @return title of corresponding tab
         */
        @Override
        public CharSequence getPageTitle(int position) {

            // Set title on tab header based on tab position
            switch (position) {
                case 0:
                    return getResources().getString(R.string.poems);
                case 1:
                    return getResources().getString(R.string.poets);
                default:
                    // Positions past 1 get a single-space title.
                    return " ";
            }
        }
    }
}
