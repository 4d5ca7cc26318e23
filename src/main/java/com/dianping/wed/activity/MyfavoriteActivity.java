/*
 * Shows a favorites fragment in a full-screen FrameLayout that is built in code rather than from a
 * layout resource. onCreate gives the container a fixed numeric id and makes it the content view.
 * It then replaces that id's contents with a new fragment tagged "articalfragment" and sets the
 * title. The id passed to setId and the one passed to replace must stay identical, or the
 * transaction finds no container for the fragment.
 */
package com.dianping.wed.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.dianping.base.app.NovaActivity;
import com.dianping.wed.fragment.FavoriteArticalFragment;

public class MyfavoriteActivity extends NovaActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FrameLayout frameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(params);
        frameLayout.setId(18928378);
        super.setContentView(frameLayout);
//添加第一个Fragment
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        FavoriteArticalFragment fragment = new FavoriteArticalFragment();

        fragmentTransaction.replace(18928378, fragment, "articalfragment");
        fragmentTransaction.commit();
        setTitle("我的收藏");
    }
}
