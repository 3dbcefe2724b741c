/*
 * Binds a mixed list to RecyclerView rows. getItemViewType picks a layout by checking each entry's
 * class, onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it. For Pojo
 * rows, whether the file can be read decides both the look and what a tap does. A tap on a
 * readable file is split further by whether the file opens as a zip archive. The adapter keeps the
 * caller's list object, so changes to it show only after the caller notifies the adapter.
 */
package com.allalix.metalpack;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Adapter over a mixed list in which UnifiedNativeAd entries render as native-ad cards and every
 * other entry is cast to Pojo. Taps on Pojo cards are reported through RomCorruptListener.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes from getItemViewType; onCreateViewHolder inflates the ordinary row for any
     * code other than 1.
     */
    private static final int ITEM_VIEW_TYPE = 0;
    private static final int NATIVE_AD_VIEW_TYPE = 1;
    private Context context;
    /**
     * Every entry that is not a UnifiedNativeAd must be a Pojo, or the cast in onBindViewHolder
     * throws ClassCastException.
     */
    private final List<Object> mRecyclerViewItems;
    private RomCorruptListener corruptListener;

    public RecyclerAdapter(Context context, List<Object> mRecyclerViewItems, RomCorruptListener corruptListener) {
        this.context = context;
        this.corruptListener = corruptListener;
        this.mRecyclerViewItems = mRecyclerViewItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ITEM_VIEW_TYPE:
            default:
                View recyclerViewItem = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_list, parent, false);
                return new RecyclerViewHolder(recyclerViewItem);
            case NATIVE_AD_VIEW_TYPE :
                View nativeLayoutView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.my_native, parent, false);
                return new NativeAdViewHolder(nativeLayoutView);
        }
    }

    /**
     * This method will be used to load data into view
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Uses the same instanceof test as getItemViewType, so the casts below match the holder
        // created for this position.
        int viewType = getItemViewType(position);

        switch (viewType) {
            case NATIVE_AD_VIEW_TYPE:
                UnifiedNativeAd nativeAd = (UnifiedNativeAd) mRecyclerViewItems.get(position);
                NativeAdViewHolder adHolder = (NativeAdViewHolder) holder;
                adHolder.template.setNativeAd(nativeAd);
                break;

            case ITEM_VIEW_TYPE:
                final RecyclerViewHolder recyclerViewHolder = (RecyclerViewHolder) holder;
                Pojo item = (Pojo) mRecyclerViewItems.get(position);
                // Readable files get the lightyellow name and an icon looked up by name. The regex
                // drops the last extension, so game.zip becomes game and the drawable gamepack is
                // used.
                if (item.getFile().canRead()) {
                    recyclerViewHolder.name.setTextColor(context.getResources().getColor(R.color.lightyellow)) ;

                    String filenom = item.getFile().getName().replaceFirst("[.][^.]+$", "");
                    // getIdentifier returns 0 when no drawable has that name.
                    int resId = context.getResources().getIdentifier(filenom+"pack", "drawable", context.getPackageName());
                    recyclerViewHolder.icon.setImageResource(resId);
                } else {

                    // For unreadable files the full name, extension included, gets pack appended
                    // for the lookup, and the name turns gray.
                    String filename=item.getFile().getName();

                    int resId = context.getResources().getIdentifier(filename+"pack", "drawable", context.getPackageName());
                    recyclerViewHolder.icon.setImageResource(resId);
                    recyclerViewHolder.name.setTextColor(Color.GRAY);
                }
                recyclerViewHolder.name.setText(item.getName());
                recyclerViewHolder.card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // canRead and isValid are evaluated at tap time, so the branch follows the
                        // file's state when tapped, not when the row was bound.
                        Pojo item = (Pojo) mRecyclerViewItems.get(position);
                        if (item.getFile().canRead()) {
                            // A readable file that opens as a zip goes to onGameClick. Otherwise
                            // onItemClick gets the item name minus its last extension, for example
                            // Game.zip becomes Game.
                            if (isValid(item.getFile())) {
                                String filenom = item.getFile().getName().replaceFirst("[.][^.]+$", "");
                                int resId = context.getResources().getIdentifier(filenom+"pack", "drawable", context.getPackageName());
                                corruptListener.onGameClick(item.getName(),resId,item.getFile());

                            } else {
                                String baseName = item.getName().replaceFirst("[.][^.]+$", "");
                                corruptListener.onItemClick(baseName,item.getFile());


                            }

                        } else {
                            // For unreadable files the drawable lookup uses the full file name
                            // with no pack suffix, and that raw name is also passed to onDownload.
                            String filename=item.getFile().getName();
                            int resId = context.getResources().getIdentifier(filename, "drawable", context.getPackageName());
                            corruptListener.onDownload(item.getName(),resId,item.getFile(),filename);

                        }
                    }
                });
                break;
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Only UnifiedNativeAd entries get type 1; everything else, including a null entry, gets
        // type 0.
        if (mRecyclerViewItems.get(position) instanceof UnifiedNativeAd) {
            return NATIVE_AD_VIEW_TYPE ;
        }
        return ITEM_VIEW_TYPE ;
    }

    @Override
    public int getItemCount() {
        return mRecyclerViewItems.size();
    }

    /**
     * Holds the name, icon and card_view views looked up from the recycler_list layout.
     */
    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {

        TextView info;

        ImageView icon;
        CardView card_view;
        TextView name;
        public RecyclerViewHolder(View view) {
            super(view);

            name = view.findViewById(R.id.file_name);
            icon = view.findViewById(R.id.file_icon);
            card_view = view.findViewById(R.id.card_view);

        }
    }
    public static class NativeAdViewHolder extends RecyclerView.ViewHolder {

        TemplateView template;

        public NativeAdViewHolder(View view) {
            super(view);
            template = view.findViewById(R.id.my_template);

        }
    }
    /**
     * Opening a ZipFile parses the archive's central directory, so a truncated or non-zip file
     * throws and yields false. A file that opens is closed at once and reported valid without any
     * entry being read. A failure while closing is ignored, since the result is already decided.
     */
    private boolean isValid(File zipFile) {
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(zipFile);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (zipfile != null) {
                    zipfile.close();
                }
            } catch (IOException e) {
            }
        }
    }
    /**
     * Tap callbacks: onGameClick for a readable zip, onItemClick for a readable file that is not a
     * zip, onDownload for a file that cannot be read.
     */
    public interface RomCorruptListener {
        void onItemClick(final String romname,final File file);
        void onGameClick(final String romname,final int iconId,final File file);
        void onDownload(final String romname,final int iconId, final File file,final String filename);

    }
}
