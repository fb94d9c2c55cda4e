/*
 * Shows a plan description, passed in as HTML with its title, in a TextView that is added to a
 * ScrollView. Links use the shared CustomLinkMovementMethod with this fragment as listener: a link
 * click turns the loading indicator on and link completion turns it off, both posted through
 * mHandler. onDestroyView clears that listener and any pending posts.
 */
package com.jallafen.android.common.fragments.plans;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.utils.CustomLinkMovementMethod;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class PlanDescriptionFragment extends AppFragment implements CustomLinkMovementMethod.OnLinkClickListener {

    @PIArg(argName = "Title")
    private String title;
    @PIArg(argName = "Description")
    private String description;
    private Handler mHandler = new Handler();

    @PIView
    private ScrollView rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.view_empty_template;
        mTitle = title;
    }

    @Override
    public void onResume() {
        super.onResume();
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView",
                DataLayer.mapOf("screenName", "PlanDescriptionFragment"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action bar is shown again each time the view is created.
        getActivity().getActionBar().show();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loading indicator starts off and only comes on after a link click.
        setShowLoad(false);

        TextView descriptionText = new TextView(getMainActivity());
        // The listener is set on the instance from getInstance and cleared in onDestroyView, so
        // the movement method stops calling this fragment once its view is gone.
        CustomLinkMovementMethod linkMovementMethod = CustomLinkMovementMethod.getInstance();
        linkMovementMethod.setLinkListener(this);
        descriptionText.setMovementMethod(linkMovementMethod);
        descriptionText.setText(Html.fromHtml(description));
        // setPadding takes pixels, so this is 30 px on each side whatever the screen density.
        descriptionText.setPadding(30, 30, 30, 30);

        // TableRow.LayoutParams extends LinearLayout.LayoutParams, giving wrap-content width and
        // height.
        LinearLayout.LayoutParams params = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionText.setLayoutParams(params);

        // A ScrollView takes one direct child, so this relies on the inflated rootView having
        // none.
        rootView.addView(descriptionText);
        rootView.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onDestroyView() {
        // The listener is cleared and pending posts removed before super, so no queued runnable
        // calls setShowLoad after the view is torn down.
        CustomLinkMovementMethod.getInstance().setLinkListener(null);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onLinkClick(String url) {
        // Posted through mHandler so onDestroyView can cancel it if the view goes away first.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setShowLoad(true);
            }
        });
    }

    @Override
    public void onLinkDone() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setShowLoad(false);
            }
        });
    }
}
