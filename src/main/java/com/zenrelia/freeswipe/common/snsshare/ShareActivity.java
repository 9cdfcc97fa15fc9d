/*
 * Shows a grid dialog of share targets and sends the message, subject and optional URI from the
 * starting intent to the app the user taps. onCreate reads the extras, asks
 * SnsShareHelper.queryShareTargets for a filtered list sorted by label, and builds the grid only
 * when that list has at least two entries. With no list it just closes; with zero or one entry it
 * closes and falls back to SnsShareHelper.shareGeneric. A tap passes the chosen package name to
 * shareImage or shareText, depending on the wallpaper flag, and then finishes.
 */
package com.zenrelia.freeswipe.common.snsshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrelia.freeswipe.R;

import java.util.List;

public class ShareActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Holds the icon and label views of one grid cell; stored as the cell's tag so recycled cells
     * skip findViewById.
     */
    static final class ViewHolder {
        ImageView icon;
        TextView label;
    }

    private final class ShareAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // itemCount is set only in onCreate when the grid is built, and stays 0 otherwise.
            return itemCount;
        }

        @Override
        public Object getItem(int position) {
            return resolveInfos == null ? null : resolveInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new cell is inflated only when there is no recycled view; a recycled view already
            // carries its holder as its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.sns_share_dialog_item, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.label = (TextView) convertView.findViewById(R.id.app_label);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ResolveInfo ri = resolveInfos.get(position);
            holder.icon.setImageDrawable(ri.loadIcon(context.getPackageManager()));
            // Clears any background on the icon view, whether it was set by the layout or left on
            // a recycled cell.
            holder.icon.setBackgroundResource(0);
            holder.label.setText(ri.loadLabel(context.getPackageManager()));
            return convertView;
        }
    }

    /**
     * Holds the application context, used for the package manager and for starting share
     * activities.
     */
    private Context context;
    private LayoutInflater inflater;
    private ShareAdapter adapter;
    private Uri uri;

    /**
     * Selects both the target list (image versus text apps) and the send path (shareImage versus
     * shareText).
     */
    private boolean shareWallpaper;

    private List<ResolveInfo> resolveInfos;

    private String message;
    private String subject;

    private GridView gridView;
    private int itemCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_share_dialog);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        message = intent.getStringExtra("extra_sns_message");
        subject = intent.getStringExtra("extra_sns_subject");
        String uriString = intent.getStringExtra("extra_uri");
        shareWallpaper = intent.getBooleanExtra("extra_share_wallpaper", false);
        // uri stays null when the extra is absent; the helpers then attach no stream.
        if (uriString != null) uri = Uri.parse(uriString);
        context = getApplicationContext();
        inflater = LayoutInflater.from(context);
        gridView = (GridView) findViewById(R.id.gridView);
        resolveInfos = SnsShareHelper.queryShareTargets(context, shareWallpaper);
        // queryShareTargets returns null only when the system reports no ACTION_SEND handlers at
        // all.
        if (resolveInfos == null) {
            finish();
        } else if (resolveInfos.size() < 2) {
            finish();
            SnsShareHelper.shareGeneric(context, message, subject, uri);
        } else {
            itemCount = resolveInfos.size();
            adapter = new ShareAdapter();
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
            findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (resolveInfos != null) {
            try {
                // position indexes the same sorted list the adapter shows, so it maps to the
                // tapped cell.
                String pkgName = resolveInfos.get(position).activityInfo.packageName;
                if (this.shareWallpaper) {
                    SnsShareHelper.shareImage(context, pkgName, message, subject, uri);
                } else {
                    SnsShareHelper.shareText(context, pkgName, message, subject, uri);
                }
            } catch (Exception e) {
                // No-op.
            }
            // The activity finishes even when the lookup or the share throws, because those
            // exceptions are swallowed above.
            finish();
        }
    }
}
