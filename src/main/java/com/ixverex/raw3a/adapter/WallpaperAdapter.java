package com.ixverex.raw3a.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.ixverex.raw3a.R;
import com.ixverex.raw3a.model.Wallpaper;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;

public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder>{

    /** Wallpaper to display*/
    private Wallpaper current;

    /** Colours for the image background */
    private int colour;

    /** Set once an image has finished loading */
    private boolean imageLoaded;

    /** image view Dimensions */
    private static int imageSize;

    /** decimal format for Download count*/
    private static DecimalFormat countFormat = new DecimalFormat("#,###,###");

    /** List of Wallpapers */
    private List<Wallpaper> wallpapers;

    /** context reference to be used for finding resources */
    private Context context;

    /** Array of colours for the view */
    private static int[] colours;

    /** Image loading display options */
    private DisplayImageOptions displayOptions;

    private boolean showCount;

    /**
     * Only the most recently created ad view is kept.
     */
    private NativeExpressAdView adView;

    public WallpaperAdapter(List<Wallpaper> _wallpapers, Context _context, int width, boolean _showCount)
    {
        wallpapers = _wallpapers;
        context = _context;
        showCount = _showCount;

        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(false)
                .build();

        // The shared loader is set up here with the default configuration before any image is
        // shown.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));

        imageSize = width;

        colours = context.getResources().getIntArray(R.array.colourArray);
    }

    /**
     * Selects a random number and choses a colour
     * @return Choosen colour
     */
    private static int randomColour()
    {
        // The pick is uniform over the whole colour array; it needs at least one colour.
        return colours[new Random().nextInt(colours.length)];
    }

    @Override
    public WallpaperViewHolder onCreateViewHolder(ViewGroup parent, final int viewType)
    {
        // Inflate the custom layout
        WallpaperViewHolder viewHolder;

        if (viewType == 2)
        {
            Log.d("MaterialWallpaper", "Showing Ad");
            // Create a new AdView and set its properties.
            adView = new NativeExpressAdView(context);
            adView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            viewHolder = new WallpaperViewHolder(adView);

            // Set an AdSize for the AdView
            if(imageSize/3 < 132)
                adView.setAdSize(new AdSize(RecyclerView.LayoutParams.MATCH_PARENT, 132));
            else
                adView.setAdSize(new AdSize(RecyclerView.LayoutParams.MATCH_PARENT, imageSize/3));

            // Set the ad unit ID for the AdView
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        }
        else if (viewType == 3) {
            //Whats New
            ImageView newsview = new ImageView(context);
            newsview.setImageResource(R.drawable.whatsnew);

            viewHolder = new WallpaperViewHolder(newsview);
        }
        else{
            //normal
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lsv_item_gridwallpaper, parent, false);

            // Return a new holder instance
            viewHolder = new WallpaperViewHolder(itemView);
        }

        return viewHolder;
    }

    public Wallpaper getWallpaper(int position)
    {
        return wallpapers.get(position);
    }

    /**
     * Fills a row's views from the wallpaper at this position. The current field is overwritten on
     * each bind, so it always points to the most recently bound item.
     */
    public void bindWallpaper(final WallpaperViewHolder holder, final int position)
    {
        final int pos = position;
        WallpaperViewHolder viewHolder = holder;

        wallpapers.get(position).toString();

        current = wallpapers.get(position);

        // Ad rows and the -888 row carry no image views, so binding stops here for them.
        if(current.getId() != -999 && current.getId() != -888) {
            viewHolder.downloadCount.setText(countFormat.format(current.getTotal()));
            viewHolder.downloadCount.setVisibility(View.GONE);

            ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();

            // Each bind picks a new random colour, so a rebound row may change colour until its
            // palette is ready.
            this.colour = randomColour();

            // A random colour fills the downloads field at once, so a wallpaper has a colour even
            // if no swatch is found later.
            current.setDownloads(colour);

            viewHolder.image.setBackgroundColor(this.colour);
            viewHolder.imageBackground.setBackgroundColor(colour);
            holder.downloadCount.setBackgroundColor(colour);

            // Every thumbnail is a square whose side is the width passed to the constructor;
            // imageSize is static, so the latest adapter's width applies to all.
            layoutParams.width = imageSize;
            layoutParams.height = imageSize;

            holder.image.setLayoutParams(layoutParams);

            // The transition name holds the position, so each row gets its own shared element name
            // on Lollipop and newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                holder.image.setTransitionName("cover"+position);

            ImageLoader.getInstance().displayImage(current.getThumbUrl(), viewHolder.image, displayOptions, new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    String message = null;
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            message = "Input/Output error";
                            break;
                        case DECODING_ERROR:
                            message = "Image can't be decoded";
                            break;
                        case NETWORK_DENIED:
                            message = "Downloads are denied";
                            break;
                        case OUT_OF_MEMORY:
                            message = "Out Of Memory error";
                            break;
                        case UNKNOWN:
                            message = "Unknown error";
                            break;
                    }
                    // If the fail type matches no case, the message stays null when it is logged.
                    Log.d("MaterialWallpaper", message);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    // The count stays hidden until the image loads, and is only shown when the
                    // adapter was made with showCount.
                    if (showCount)
                        holder.downloadCount.setVisibility(View.VISIBLE);

                    holder.image.setImageBitmap(loadedImage);

                    if (loadedImage != null && !loadedImage.isRecycled()) {
                        Palette.from(loadedImage).generate(new Palette.PaletteAsyncListener() {
                            @SuppressWarnings("ResourceType")
                            public void onGenerated(Palette palette) {
                                if (palette != null) {

                                    Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();

                                    if (vibrantSwatch == null)
                                        vibrantSwatch = palette.getDarkVibrantSwatch();

                                    // The fallback order is vibrant, then dark vibrant, then light
                                    // vibrant, then muted; if none is found the random colour
                                    // stays.
                                    if (vibrantSwatch == null)
                                        vibrantSwatch = palette.getLightVibrantSwatch();

                                    if (vibrantSwatch == null)
                                        vibrantSwatch = palette.getMutedSwatch();

                                    // The palette result arrives later, after the list may have
                                    // shrunk or the row been reused, so the saved position is
                                    // checked against the current size before writing back, and
                                    // the row is painted only while it still shows that position.
                                    if (vibrantSwatch != null && pos>=0 && pos<wallpapers.size() && current!=null) {

                                        // The swatch colour is kept in the downloads field and the
                                        // body text colour in the likes field, so each wallpaper
                                        // carries its own colours.
                                        wallpapers.get(pos).setDownloads(vibrantSwatch.getRgb());
                                        wallpapers.get(pos).setLikes(vibrantSwatch.getBodyTextColor());

                                        // A row reused for another wallpaper keeps its own colours.
                                        if (holder.getAdapterPosition() != pos)
                                            return;
                                        holder.image.setBackgroundColor(vibrantSwatch.getRgb());
                                        holder.imageBackground.setBackgroundColor(vibrantSwatch.getRgb());
                                        holder.downloadCount.setBackgroundColor(vibrantSwatch.getRgb());
                                        holder.downloadCount.setTextColor(vibrantSwatch.getBodyTextColor());
                                    }
                                }
                            }
                        });
                    }
                    imageLoaded = true;
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                }
            });
        }
    }

    // Return the total count of items
    @Override
    public int getItemCount() {
        return wallpapers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The same ids are tested in the binder, so a row of type 2 or 3 is never given wallpaper
        // views to fill.
        return wallpapers.get(position).getId() == -999 ? 2 : wallpapers.get(position).getId() == -888 ? 3 : 1;
    }

    @Override
    public void onBindViewHolder(WallpaperViewHolder holder, final int position) {
        bindWallpaper(holder, position);
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public class WallpaperViewHolder extends RecyclerView.ViewHolder
    {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public ImageView image;
        public ImageView imageBackground;
        public TextView downloadCount;
        public ProgressBar spinner;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public WallpaperViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.image);
            imageBackground = (ImageView) itemView.findViewById(R.id.imageBackground);
            downloadCount = (TextView) itemView.findViewById(R.id.txt_download_co);
            spinner = (ProgressBar) itemView.findViewById(R.id.spinner);
        }
    }

}
