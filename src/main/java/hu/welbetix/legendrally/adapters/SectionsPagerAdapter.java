/*
 * Supplies the two pages of a tabbed pager: a login page at position 0 and a sign-up page at
 * position 1. Each page's tab title comes from the matching string resource in TAB_TITLES.
 */
package hu.welbetix.legendrally.adapters;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import hu.welbetix.legendrally.R;
import hu.welbetix.legendrally.fragments.LoginFragment;
import hu.welbetix.legendrally.fragments.SignUpFragment;

/**
 * Összegyűjti a sorolási oldalra tartozó fragmentek leírását.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * The array is indexed by page position, so its length must match getCount.
     */
    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.tab_text_1, R.string.tab_text_2};
    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment selectedFragment;
        // Position 1 gives the sign-up page, and 0 or any other value falls back to the login
        // page.
        switch (position) {
            case 1:
                selectedFragment = new SignUpFragment();
                break;
            case 0:
            default:
                selectedFragment = new LoginFragment();
                break;
        }

        return selectedFragment;
    }

    // A getPageTitle opcionális.
    @Override
    public CharSequence getPageTitle(int position) {
        // A position of 2 or more would go past TAB_TITLES and throw, which getCount prevents.
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    // Két oldal.
    @Override
    public int getCount() {
        // Must stay in step with TAB_TITLES and the cases in getItem.
        return 2;
    }
}
