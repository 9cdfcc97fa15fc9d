/*
 * Base for presenters that keep their FloatWindowManager host and offer empty refresh, onShow and
 * onHide hooks to override.
 */
package com.zenrelia.freeswipe.ui.core;

public abstract class BasePresenter implements PageVisibilityListener
{

    protected final FloatWindowManager host;

    public BasePresenter(FloatWindowManager contentController)
    {
        this.host = contentController;
    }

    public void refresh()
    {

    }

    @Override
    public void onShow()
    {

    }

    @Override
    public void onHide()
    {

    }
}
