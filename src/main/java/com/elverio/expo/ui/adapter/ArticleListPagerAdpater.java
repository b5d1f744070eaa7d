/*
 * Builds one ArticleListFragment per classification, in list order, and serves them as ViewPager
 * pages titled with each classification's name. All fragments are created in the constructor and
 * kept in fragmentList, so getItem returns the same instance every time. destroyItem is overridden
 * without calling super, so FragmentPagerAdapter never detaches a page that scrolls out of range.
 */
package com.elverio.expo.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.elverio.expo.data.bean.ArticleClassifyList;
import com.elverio.expo.ui.ArticleList.ArticleListFragment;

import java.util.ArrayList;
import java.util.List;

public class ArticleListPagerAdpater extends FragmentPagerAdapter {

    private List<ArticleListFragment> fragmentList;
    private ArticleClassifyList articleClassifyList;

    public ArticleListPagerAdpater(FragmentManager fm, ArticleClassifyList articleClassifyList) {
        super(fm);
        this.articleClassifyList = articleClassifyList;
        fragmentList = new ArrayList<>();
        for (ArticleClassifyList.ListBean bean : articleClassifyList.getList()) {
            // Each fragment is given only the classification id, which it uses to load its own
            // articles.
            fragmentList.add(ArticleListFragment.newInstance(bean.getId()));
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Do Nothing
    }

    @Override
    public int getCount() {
        if (fragmentList != null) {
            return fragmentList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Reads the title at the same index as the fragment, so pages and titles line up by
        // position.
        return articleClassifyList.getList().get(position).getName();
    }

}
