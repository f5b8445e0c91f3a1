/*
 * Supplies the pages of a view pager for the bed control screen; which fragments appear depends on
 * the viewSelection string. "bedding2" and "bedding3" give four pages that differ only in the
 * first, motion-button page, while "bedding4" gives five pages with separate four-button and
 * waist-button pages. The number of pages comes only from setCount, so the caller sets both the
 * selection and a matching count. setViewSelection must be called before the pager asks for any
 * page, because getItem calls equals on the field.
 */
package com.tallerel.sfmc2bedsence.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.tallerel.sfmc2bedsence.fragment.BedFourButtonFragment;
import com.tallerel.sfmc2bedsence.fragment.BedLightFragment;
import com.tallerel.sfmc2bedsence.fragment.BedMassageFragment;
import com.tallerel.sfmc2bedsence.fragment.BedMemoryFragment;
import com.tallerel.sfmc2bedsence.fragment.BedSixButtonFragment;
import com.tallerel.sfmc2bedsence.fragment.BedSixButtonThreeMotorFragment;
import com.tallerel.sfmc2bedsence.fragment.BedWaistButtonFragment;

public class BaseFragmentAdapter extends FragmentPagerAdapter {
    /**
     * Starts at 0, so the pager shows no pages until setCount is called with a value in range.
     */
    private int mCount;
    public static final String TAG = BaseFragmentAdapter.class.getSimpleName();
    private String viewSelection;

    public BaseFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    // 根据位置返回对应的Fragment
    @Override
    public Fragment getItem(int position) {
        // A fresh fragment is built on each call; the pager's manager decides when to ask again.
        if (viewSelection.equals("bedding2")) {
            if (position == 0) {
                return new BedSixButtonFragment();
            } else if (position == 1) {
                return new BedMemoryFragment();
            } else if (position == 2) {
                return new BedMassageFragment();
            } else if (position == 3) {
                return new BedLightFragment();
            }
        }
        else if (viewSelection.equals("bedding3")) {
            if (position == 0) {
                return new BedSixButtonThreeMotorFragment();
            } else if (position == 1) {
                return new BedMemoryFragment();
            } else if (position == 2) {
                return new BedMassageFragment();
            } else if (position == 3) {
                return new BedLightFragment();
            }
        }
        else if (viewSelection.equals("bedding4")) {
            if (position == 0) {
                return new BedFourButtonFragment();
            } else if (position == 1) {
                return new BedWaistButtonFragment();
            } else if (position == 2) {
                return new BedMemoryFragment();
            } else if (position == 3) {
                return new BedMassageFragment();
            } else if (position == 4) {
                return new BedLightFragment();
            }
        }
        // Reached for any other selection string or an out-of-range position, e.g. "bedding2" at
        // position 4 gives a six-button page.
        return new BedSixButtonFragment();
    }

    @Override
    public int getCount() {
        // 总共集中显示的页面
        return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every page title is empty.
        return "";
    }

    public void setCount(int count) {
        // Only counts from 1 to 10 are taken; 0, negatives or 11 and above leave the current count
        // unchanged and trigger no refresh.
        if (count > 0 && count <= 10) {
            mCount = count;
            // Tells the pager to re-read getCount so the page set follows the new count.
            notifyDataSetChanged();
        }
    }

    public void setViewSelection(String viewSelection) {
        this.viewSelection = viewSelection;
    }
}
