/*
 * Hosts three swipeable tabs in a ViewPager linked to a TabLayout: a category list, then recent
 * and popular image lists. onCreateView fills the pager adapter's titles in tab order before
 * attaching it, and the pager creates each page fragment on demand from its position.
 */
package com.ixverex.raw3a.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixverex.raw3a.Constants;
import com.ixverex.raw3a.R;

import java.util.ArrayList;
import java.util.List;

public class ExploreFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ExplorePagerAdapter adapter;

    static class ExplorePagerAdapter extends FragmentPagerAdapter {

        /**
         * Indexed by page position in getPageTitle, so titles must be added in the same order as
         * the cases in getItem, and there must be at least getCount of them.
         */
        private final List<String> titles = new ArrayList<>();
        private FragmentManager fragmentManager;

        public void addTitle(String title) {
            titles.add(title);
        }

        public ExplorePagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        @Override
        public int getCount() {
            // Fixed at three, matching the cases in getItem and the three titles added in
            // onCreateView.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 2 leave this null, but the pager only asks for positions
            // below getCount.
            Fragment frag = null;
            switch (position) {
                case 0:
                    frag = CategoryListFragment.newInstance(position, "Category List");
                    break;
                case 1:
                    frag = ImageListFragment.newInstance(position, Constants.RECENT, "Recent");
                    break;
                case 2:
                    frag = ImageListFragment.newInstance(position, Constants.POPULAR, "Popular");
                    break;
            }
            return frag;
        }

        @Override
        public int getItemPosition(Object object) {
            if (object instanceof ImageListFragment) {
                ((ImageListFragment) object).refreshView();
            }
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retain this fragment
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_explore, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // Uses the child fragment manager, so the page fragments belong to this fragment and are
        // restored with it.
        adapter = new ExplorePagerAdapter(getChildFragmentManager());
        adapter.addTitle(getString(R.string.categories));
        adapter.addTitle(getString(R.string.recent));
        adapter.addTitle(getString(R.string.popular));
        // With three pages, a limit of 2 keeps every page alive from any tab, so switching tabs
        // does not recreate them.
        viewPager.setOffscreenPageLimit(2);
        // Add tabs from titles arraylist
        viewPager.setAdapter(adapter);
        // Builds the tabs from getPageTitle, so the adapter and its titles must be in place before
        // this call.
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }

    @Override
    public void onDestroy() {
        Log.d("fragment_explore", "onDestroy");
        // A NullPointerException from the superclass's onDestroy is logged and swallowed instead
        // of ending the app.
        try {
            super.onDestroy();
        } catch (NullPointerException npe) {
            Log.e("fragment_explore", "NPE: Bug workaround");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MaterialWallpaper","Fragment_Explore - onPause");
    }

    @Override
    public void onResume() {
        Log.d("MaterialWallpaper","Fragment_Explore - onResume");
        // Resets the activity title, which LocalImageListFragment also sets in its own onResume.
        getActivity().setTitle(R.string.app_name);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
};
