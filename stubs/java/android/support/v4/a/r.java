// Stand-in for the shrunk Support Library class android.support.v4.a.r: a FragmentPagerAdapter
// whose members carry the shrunk names. Every member hands on to
// android.support.v4.app.FragmentPagerAdapter.
package android.support.v4.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class r extends FragmentPagerAdapter {

    public r(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return a(position);
    }

    public abstract Fragment a(int position);

    @Override
    public int getCount() {
        return b();
    }

    public abstract int b();

    @Override
    public CharSequence getPageTitle(int position) {
        return c(position);
    }

    public CharSequence c(int position) {
        return super.getPageTitle(position);
    }
}
