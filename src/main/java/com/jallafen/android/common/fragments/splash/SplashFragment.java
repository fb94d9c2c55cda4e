/*
 * Shows a swipeable walkthrough of images with a line page indicator while the action bar is
 * hidden, and opens LoginSignupFragment in login or signup mode from its click handlers. The pager
 * and indicator are set up again on each resume with one reused adapter, and the chosen mode
 * travels to the next fragment as an "isLogin" argument on a back-stack transaction.
 */
package com.jallafen.android.common.fragments.splash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.walkthrough.WalkThroughImageAdapter;
import com.jallafen.android.common.views.LinePageIndicator;
import com.jallafen.android.common.views.PagerContainer;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.KeyboardUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class SplashFragment extends Fragment implements ViewPager.OnPageChangeListener {
    @PIView
    private PagerContainer pagerContainer;
    @PIView
    private ViewPager viewPager;
    @PIView
    private View signup;
    private WalkThroughImageAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hidden here and again in onResume, because LoginSignupFragment shows it and Back returns
        // to this fragment.
        getActivity().getActionBar().hide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return PowerInflater.inflate(this, getActivity(), R.layout.fragment_splash);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The signup view is hidden each time the view is created, whatever state it had before.
        signup.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().getActionBar().hide();

        KeyboardUtils.hideKeyboard(getActivity());

        // The indicator is looked up directly instead of through an annotated field, and set up
        // again on every resume.
        LinePageIndicator linePageIndicator = (LinePageIndicator) getView().findViewById(R.id.linePageIndicator);
        setupLinePageIndicator(linePageIndicator);

        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "SplashFragment"));
    }

    private void setupLinePageIndicator(LinePageIndicator linePageIndicator) {
        // The adapter is created once and reused across resumes, while the pager has it attached
        // again each time.
        if (mAdapter == null) {
            mAdapter = new WalkThroughImageAdapter();
        }
        viewPager.setAdapter(mAdapter);

        // Keeping as many offscreen pages as the adapter has keeps every page built; with clipping
        // off, neighbouring pages drawn in the 15-pixel margin stay visible beside the current
        // one.
        pagerContainer.getViewPager().setOffscreenPageLimit(mAdapter.getCount());
        viewPager.setPageMargin(15);
        pagerContainer.getViewPager().setClipChildren(false);
        pagerContainer.getViewPager().setClipToPadding(false);

        linePageIndicator.setCentered(true);
        linePageIndicator.setStrokeWidth(DeviceInfo.dip(3, viewPager.getContext()));
        linePageIndicator.setLineWidth(DeviceInfo.dip(20, viewPager.getContext()));
        linePageIndicator.setViewPager(viewPager);
        linePageIndicator.setOnPageChangeListener(this);
        // Each resume brings the walkthrough back to its first page.
        viewPager.setCurrentItem(0, true);
        viewPager.invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @PIMethod
    private void onClickLogin(View view) {
        goToLoginSignup(true);
    }

    @PIMethod
    private void onClickSignup(View view) {
        goToLoginSignup(false);
    }

    private void goToLoginSignup(boolean isLogin) {
        LoginSignupFragment fragment = new LoginSignupFragment();
        Bundle data = new Bundle();
        // The key matches the @PIArg field isLogin that LoginSignupFragment loads in onCreate.
        data.putBoolean("isLogin", isLogin);
        fragment.setArguments(data);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Adding to the back stack lets Back return to this fragment, whose onResume hides the
        // action bar again.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.container, fragment, getString(R.string.tag_login_signup)).commit();

        // LoginSignupFragment shows the action bar, so the up arrow is enabled for it here.
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
