/*
 * Feeds a RecyclerView with charging-screen cards stored in items, where each entry's kind() is
 * also its view type. addItem replaces single-instance kinds in place and trims ad cards beyond
 * the configured limit. removeItem hands ad data back to ChargingManager, and updatePlaceholder
 * then keeps the placeholder in step with the kind-0 card. Delayed removals for kinds 0 and 5 are
 * tagged with a token object, so cancelPending can withdraw them; attaching to a RecyclerView
 * clears every queued task.
 */
package com.lanvavik.battery;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavik.battery.model.AdEstimate;
import com.lanvavik.battery.model.BaseEstimate;
import com.lanvavik.battery.model.IdleEstimate;
import com.lanvavik.battery.viewholder.BaseViewHolder;
import com.lanvavik.battery.viewholder.BatteryInnerViewHolder;
import com.lanvavik.battery.viewholder.BatteryProgressViewHolder;
import com.lanvavik.battery.viewholder.ChargeScreenViewHolder;
import com.lanvavik.battery.viewholder.LockerCardView;
import com.lanvavik.battery.viewholder.NativeAdViewHolder;
import com.lanvavik.battery.viewholder.SimpleViewHolder;
import com.lanvavik.battery.widget.BatteryBoosterView;
import com.lanvavik.battery.widget.BatteryStatusView;

import java.util.LinkedList;

public final class ChargeCardAdapter extends RecyclerView.Adapter {

    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * adapter.
     */
    Handler handler = new Handler();
    final LinkedList<BaseEstimate> items = new LinkedList<BaseEstimate>();
    IdleEstimate placeholder = new IdleEstimate();
    ChargeCardLayout layout;
    BatteryStatusView statusView = null;
    private Context context;
    private final Object batteryCardToken = new Object();
    /**
     * Used only as a token that identifies queued placeholder removals.
     */
    final Object placeholderToken = new Object();

    public ChargeCardAdapter(Context context) {
        this.context = context;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            case 0:
                // Only one status view is referenced; the previous one is released before the
                // reference is replaced.
                if (statusView != null) {
                    statusView.release();
                }
                statusView = new BatteryStatusView(this.context);
                holder = new BatteryProgressViewHolder(statusView);
                break;
            case 1:
                holder = new NativeAdViewHolder(
                        LayoutInflater.from(this.context)
                                .inflate(R.layout.battery_locker_item_container_ad, parent, false),
                        layout);
                break;
            case 3:
                LockerCardView chargeView = new LockerCardView(context);
                holder = new ChargeScreenViewHolder(chargeView.rootView);
                ((ChargeScreenViewHolder) holder).binder = chargeView;
                break;
            case 2:
                holder = new SimpleViewHolder(new BatteryBoosterView(this.context));
                break;
            case 5:
                View placeholderView = LayoutInflater.from(this.context)
                        .inflate(R.layout.battery_locker_place_holder, parent, false);
                holder = new BatteryInnerViewHolder(placeholderView, layout);
                break;
            default:
                break;
        }
        return holder;
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        BaseViewHolder viewHolder = (BaseViewHolder) holder;
        if (viewHolder != null) {
            viewHolder.onRecycled();
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseViewHolder) holder).bind(items.get(position));
    }

    /**
     * 取消之前等待执行的移除任务.
     *
     * @param type item 类型
     */
    final void cancelPending(int type) {
        // Only kinds 0 and 5 have tokens; any other type is ignored.
        switch (type) {
            case 0:
                handler.removeCallbacksAndMessages(batteryCardToken);
                break;
            case 5:
                handler.removeCallbacksAndMessages(placeholderToken);
                break;
            default:
                break;
        }
    }

    /**
     * 为 type 类型的酷块设置一个移除任务.
     *
     * @param type 酷块类型
     */
    public final void scheduleRemove(final int type) {
        Object token = null;
        switch (type) {
            case 0:
                token = batteryCardToken;
                break;
            case 5:
                token = placeholderToken;
                break;
            default:
                break;
        }
        // Posting with a token one millisecond ahead lets cancelPending withdraw the task until
        // the looper runs it. For kinds other than 0 and 5 the token is null, so only a full clear
        // can cancel it.
        handler.postAtTime(new Runnable() {
            @Override
            public final void run() {
                int position = 0;
                for (BaseEstimate e : items) {
                    // Only the first item of the kind is removed, and nothing happens when none is
                    // left. Breaking right after removeItem avoids continuing to iterate a list
                    // that was just changed.
                    if (e.kind() == type) {
                        removeItem(position);
                        break;
                    }
                    position++;
                }
            }
        }, token, SystemClock.uptimeMillis() + 1);
    }

    /**
     * @param item 酷块数据
     */
    public final boolean addItem(BaseEstimate item) {
        // The method never inserts; it returns true only when an existing item of the same kind
        // was replaced in place.
        boolean replace = false;
        switch (item.kind()) {
            case 0:
            case 3:
            case 2:
                // 这三种类型有且只有一处，如果已有同类型的酷块，就替换为新的酷块
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    BaseEstimate weakData = items.get(i);
                    if (item.kind() == weakData.kind()) {
                        items.set(i, item);
                        notifyItemChanged(i);
                        replace = true;
                        break;
                    }
                }
                break;
            case 1:
                int firstIndex = -1;
                // 统计广告数量，超过上限时移除最早的广告
                adCount = 1;
                for (int i = 0; i < items.size(); i++) {
                    BaseEstimate weakData = items.get(i);
                    if (item.kind() == weakData.kind()) {
                        if (firstIndex == -1) {
                            firstIndex = i;
                        }
                        adCount++;
                    }
                }
                LockerSettings settings = LockerSettings.getInstance(context);
                if (adCount > settings.maxCardAds(context)) {
                    BaseEstimate d = items.remove(firstIndex);
                    removeFromStore(d);
                    notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
        return replace;
    }

    @Override
    public final int getItemViewType(int position) {
        // Out-of-range positions and null entries report type -1.
        if (position < 0 || position >= getItemCount() || items.get(position) == null) {
            return -1;
        }
        return items.get(position).kind();
    }

    @Override
    public final int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public final void removeItem(int index) {
        // Out-of-range indices are ignored without error.
        if (items != null && index < items.size() && index >= 0) {
            BaseEstimate d = items.remove(index);
            removeFromStore(d);
            notifyItemRemoved(index);
            updatePlaceholder();
        }
    }

    /**
     * 回收一个酷块数据.
     *
     * @param weakData 酷块数据
     */
    final void removeFromStore(BaseEstimate weakData) {
        // Only ad data is recycled, and the counter stops at zero.
        if (weakData instanceof AdEstimate) {
            if (adCount > 0) {
                adCount--;
            }
            AdEstimate data = (AdEstimate) weakData;
            // 回收广告实例
            ChargingManager.getInstance(context).addAd(data);
        }
    }

    /**
     * 只剩一个充电卡片，展示充电卡片带的占位
     * 没有充电卡片或多于 2 个时，移除占位符
     */
    public final void updatePlaceholder() {
        final int whole = items.size();
        // A lone kind-0 item gets the placeholder after it, so [status] becomes [status,
        // placeholder]. Any queued placeholder removal is cancelled first so it cannot undo the
        // insert.
        if (whole == 1 && items.get(0).kind() == 0) {
            cancelPending(5);
            items.add(1, placeholder);
            notifyItemInserted(1);
        } else if (hasCard() && whole <= 2) {
        } else {
            // This is reached when no kind-0 card exists or there are more than two items; for
            // example, [status, placeholder, ad] queues the placeholder's removal. With a card and
            // at most two items, nothing changes.
            scheduleRemove(5);
        }
    }

    /**
     * Takes every card of the kind out of the list, handing ads back like removeItem.
     */
    final void removeKind(int kind) {
        for (int index = items.size() - 1; index >= 0; index--) {
            if (items.get(index).kind() == kind) {
                removeFromStore(items.remove(index));
                notifyItemRemoved(index);
            }
        }
    }

    final boolean hasCard(BaseEstimate card) {
        return items.contains(card);
    }

    final boolean hasCard() {
        for (BaseEstimate e : items) {
            if (e.kind() == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Attaching drops every removal that an earlier attachment left queued.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Counts ad cards; addItem recounts it and removeFromStore decrements it.
     */
    int adCount = 0;
}
