/*
 * Contract through which PresenterFloatingView drives the floating card: loading state, displayed
 * data, visibility, and the action bar chosen for each kind of lookup result.
 */
package com.veldatia.forcemanager.callerid.services;

import android.widget.ImageView;

public interface FloatingCallViewServiceView {

    public void showLoading();

    public void hideLoading();

    public ImageView getIconView();

    public ImageView getSmallIconView();

    public void setData(ContactInfo info);

    public void close();

    public void collapse();

    public void hide();

    void setUpContactActionsViews(ResultPhoneInfo data);

    void setUpContactAndCompanyActionsViews(ResultPhoneInfo data);

    void setUpCompanyActionsViews(ResultPhoneInfo data);

    void setUpUserActionsViews(ResultPhoneInfo data);

    void setUpHideActionsViews();

    void setUpUnknown(ResultPhoneInfo data);
}
