/*
 * Keeps twelve reusable AppItem slots in sync with items computed by the core operator and handles
 * taps on the cells bound to them. refresh posts a request to the operator's work handler that
 * carries a weak reference to CellHandler, and the reply comes back as message 1 on CellHandler.
 * If the host FloatWindowManager is settled, the list is applied at once; otherwise it waits in
 * pendingItems until onStateChanged sees a settled state.
 */
package com.zenrelia.freeswipe.ui.core;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.zenrelia.freeswipe.common.activeapps.StatsReporter;
import com.zenrelia.freeswipe.core.model.CoreModel;
import com.zenrelia.freeswipe.core.model.ThumbSwipeOperator;
import com.zenrelia.freeswipe.core.model.item.AbstractItem;
import com.zenrelia.freeswipe.core.model.item.AppItem;
import com.zenrelia.freeswipe.ui.view.CellView;
import com.zenrelia.freeswipe.util.BitUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CellPresenter extends BasePresenter implements View.OnClickListener, FloatWindowManager.StateListener
{
    static final String   TAG     = CellPresenter.class.getSimpleName();
    protected final CellHandler handler;

    /**
     * Always exactly the twelve slots made in the constructor; applyItems rewrites these objects
     * in place and never adds or removes any.
     */
    final List<AppItem>   items;

    /**
     * pendingUpdate and pendingItems are always written together; a newer reply that arrives while
     * the host is unsettled replaces an older one that was never applied.
     */
    private boolean       pendingUpdate;
    private List<AppItem> pendingItems;

    public CellPresenter(final FloatWindowManager contentController)
    {
        super(contentController);
        handler = new CellHandler(this);

        items = new ArrayList<AppItem>(12);
        for(int i = 0; i < 12; i++){
            AppItem item = new AppItem();
            item.folderIndex = 1;
            items.add(item);
        }
    }

    @Override
    public final void onStateChanged(FloatWindowManager controller, int state)
    {
        // Any state change triggers a retry, but the stored list is applied only once the host
        // reports settled.
        if (host.isSettled() && pendingUpdate)
        {
            applyItems(pendingItems);
            pendingItems = null;
            pendingUpdate = false;
        }
    }

    @Override
    public void onClick(final View v)
    {
        final CellView cellView = (CellView) v;
        final AbstractItem itemInfo = cellView.getItemInfo();
        // A cell whose item is not an AppItem, or whose flags pass BitUtils.hasBit4, counts as
        // empty. Both branches end with the host handling back; they differ in the stats reported
        // and in launching the app.
        boolean isEmpty = true;
        if(itemInfo instanceof AppItem){
            isEmpty = BitUtils.hasBit4(((AppItem)itemInfo).getFlags());
        }
        if(isEmpty){
            host.onBackPressed();

            StatsReporter.logEvent(1041);
        }
        else
        {
            final AppItem appInfo = (AppItem) itemInfo;

            switch (appInfo.folderIndex)
            {
                case 1 :
                    StatsReporter.logEvent(1025);
                    break;
                default:
                    break;
            }
            appInfo.launch();

            host.onBackPressed();

            StatsReporter.logEvent(1009);
        }
    }

    @Override
    public final void refresh()
    {
        super.refresh();
        final CoreModel cm = CoreModel.getInstance();
        final ThumbSwipeOperator operator = cm.operator;
        // the operator gets only a weak reference to our handler
        operator.handler.removeMessages(1);
        WeakReference<CellHandler> reference = new WeakReference<>(handler);
        Message message = operator.handler.obtainMessage(1, 12, 0, reference);
        operator.handler.sendMessage(message);
    }

    protected final void applyItems(List<? extends AppItem> items)
    {
        // A null or empty list marks every slot with flag 16 rather than removing slots.
        if (items == null || items.isEmpty() == true)
        {
            for (int i = this.items.size() - 1; i >= 0; i--)
                this.items.get(i).addFlags(16);
            return;
        }

        final List<AppItem> localItems = this.items;

        int itemSize = items.size();
        int localItemSize = localItems.size();
        // Example: 5 items into 12 slots gives count 5, so slots 0 to 4 are overwritten and slots
        // 5 to 11 get flag 16 in the last loop. With 15 items, only the first 12 are used.
        int count = localItemSize < itemSize ? localItemSize : itemSize;

        for (int i = 0; i < count; i++)
        {
            final AppItem item = items.get(i);
            final AppItem localItem = localItems.get(i);
            final ComponentName comp = item.getComponent();
            // An item without a component only adds flag 16; the slot keeps its previous package,
            // title and icon.
            if (comp == null)
            {
                localItem.addFlags(16);
            }
            else
            {
                localItem.setPackageName(item.getPackageName());
                // setFlags replaces the slot's flags, so a slot flagged 16 by an earlier update
                // loses that flag when the new item lacks it.
                localItem.setFlags(item.getFlags());
                localItem.setComponent(comp);
                localItem.setTitle(item.getTitle());
                localItem.setIcon(item.getIcon());
            }
        }

        for (int i = localItemSize - 1; i >= count; i--)
            localItems.get(i).addFlags(16);
    }


    public static final class CellHandler extends Handler
    {
        private final CellPresenter presenter;

        private CellHandler(CellPresenter presenter)
        {
            this.presenter = presenter;
        }

        @Override
        public final void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1 :
                    List<AppItem> items = (List<AppItem>) msg.obj;


                    // Same settled check as onStateChanged: the list is applied now or parked
                    // until the host settles.
                    if (presenter.host.isSettled())
                    {
                        presenter.applyItems(items);
                        presenter.pendingItems = null;
                        presenter.pendingUpdate = false;
                    }
                    else
                    {
                        presenter.pendingItems = items;
                        presenter.pendingUpdate = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
