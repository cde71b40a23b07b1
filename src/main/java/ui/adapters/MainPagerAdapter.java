/*
 * Supplies the three pages of a fragment pager, building a new chat-list, second-tab or third-tab
 * fragment for positions 0, 1 and 2.
 */
package ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.image.ChatListFragment;
import secondtab.SecondTabFragment;
import thirdtab.ThirdTabFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Must equal the number of cases in getItem; a count of 4 would ask for position 3, which
     * reaches the default branch and throws.
     */
    private int fragmentCount = 3;

    public MainPagerAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    @Override
    public int getCount() {
        return fragmentCount;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position){
            case 0:
               return new ChatListFragment();
            case 1:
               return new SecondTabFragment();

            case 2:
                return new ThirdTabFragment();
            default:
                throw new IllegalStateException("Not implemented Fragment exception");
        }

    }
}
