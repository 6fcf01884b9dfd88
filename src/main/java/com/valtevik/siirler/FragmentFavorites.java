/*
 * Hosts the favorites screen as two swipeable tabs, poems first and poets second. An interstitial
 * ad and an analytics page event fire each time the view is created, and the action bar title is
 * set on each resume. The pager and tab strip are wired in onActivityCreated, after onCreateView
 * has inflated the layout holding them.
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

public class FragmentFavorites extends Fragment {

    View view;
    private ViewPagerAdapter mAdapter;
    private ViewPager mPager;
    private TabLayout tabLayout;
    InterstitialAd mInterstitialAd;
    /**
     * Page count for the pager; getPageTitle names positions 0 and 1.
     */
    static final int NUM_ITEMS = 2;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The child fragment manager makes both pages children of this fragment.
        mAdapter = new ViewPagerAdapter(getChildFragmentManager(), NUM_ITEMS);


        mPager = getView().findViewById(R.id.pager);
        tabLayout = getView().findViewById(R.id.tab_layout);
        mPager.setAdapter(mAdapter);
        tabLayout.setupWithViewPager(mPager);
        final TabLayout.TabLayoutOnPageChangeListener listener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        mPager.addOnPageChangeListener(listener);

        // Repeats the tab setup later from the tab layout's message queue, so the tabs are built
        // from the pager's adapter once more.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(mPager);
            }
        });

    }

    class ViewPagerAdapter extends FragmentPagerAdapter {

        int mNumOfTabs;

        public ViewPagerAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            this.mNumOfTabs = numOfTabs;
        }

        @Override
        public Fragment getItem(int i) {
            // Any position other than 0 gives the authors page. FragmentPagerAdapter calls this
            // only when it has no fragment yet for that position.
            switch (i) {
                case 0:
                    return new FragmentFavoritePoems();
                default:
                    return new FragmentFavoriteAuthors();

            }
        }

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
                default:
                    // Positions beyond 1 get a single space as their title.
                    return " ";
            }

        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The interstitial is requested each time this fragment's view is created.
        AMLFunctions.showInterstitialAd(getActivity());
// Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_fav_type, container, false);

        AMLFunctions.firebasePage(getContext(), getActivity(), "Favorites");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();


        // Constants.actionBar is read without a check, so it must be set before this fragment
        // resumes.
        Constants.actionBar.setTitle(getResources().getString(R.string.title_fragment_fav_type));


    }


}
