/*
 * Binds a list of Category objects to card rows in a RecyclerView, showing each one's display
 * name, image count, new-images badge, subscribe star and a thumbnail loaded through the shared
 * ImageLoader. A tap on the star logs an Answers event, flips the category's subscribed flag,
 * writes it to WallpaperDatabase and notifies the hosting context, which must implement
 * ActionListener. When a thumbnail loads, the row background takes the category's cached colour
 * or, if none is cached, a provisional one from a colour cycle. A Palette swatch taken from the
 * bitmap then replaces that colour and is saved to the database. Category objects are changed in
 * place, so chosen colours carry over to later binds of the same list.
 */
package com.ixverex.raw3a.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.ixverex.raw3a.ApplicationBase;
import com.ixverex.raw3a.R;
import com.ixverex.raw3a.WallpaperDatabase;
import com.ixverex.raw3a.callback.ActionListener;
import com.ixverex.raw3a.model.Category;

import java.io.File;
import java.util.List;

/**
 * Adapter whose rows all use one layout; every per-row value comes from the Category at the bound
 * position.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>
{
    /**
     * Static, so it is shared by all instances, and each constructor overwrites it with the same
     * resource array.
     */
    private static int[] colours;
    /**
     * Starts at 0, but nextColour increments before reading, so the first colour handed out is
     * colours[1] when the array has more than one entry.
     */
    private int colourIndex = 0;
    List<Category> categories;
    Context context;
    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;
    WallpaperDatabase database;
    private ActionListener callback;

    public CategoryAdapter(List<Category> _categories, Context _context) {
        categories = _categories;
        context = _context;

        // The context doubles as the listener, so an adapter built from a context that is not an
        // ActionListener fails here with a clearer message instead of later on a click.
        try {
            callback = (ActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity must implement ActionListener.");
        }

        colours = _context.getResources().getIntArray(R.array.colourArray);

        database = new WallpaperDatabase(context);

        File cacheDir = StorageUtils.getCacheDirectory(_context);

        new ImageLoaderConfiguration.Builder(_context)
                .memoryCacheExtraOptions(480, 800)
                .diskCacheExtraOptions(480, 800, null)
                .threadPoolSize(3)
                .threadPriority(3)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(50 * 2)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(_context))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .writeDebugLogs()
                .build();

        // Shows the launcher icon while loading and for an empty URI, and caches in memory and on
        // disk; RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, at the cost of
        // alpha.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_launcher)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();

        // Initialize the shared ImageLoader with the default configuration
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    /**
     * Cycles through colours in order, so with 4 entries successive calls return indices 1, 2, 3,
     * 0, 1 and so on; the array must be non-empty, because colours[0] is read after the wrap.
     */
    private int nextColour()
    {
        this.colourIndex++;

        if(colourIndex>colours.length-1)
            colourIndex = 0;

        return colours[colourIndex];
    }

    /**
     * viewType is not used, since every category row inflates the same card; attachToRoot is false
     * because RecyclerView adds the view itself.
     */
    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Inflate the custom layout
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);

        // Return a new holder instance
        CategoryViewHolder viewHolder = new CategoryViewHolder(itemView);
        return viewHolder;
    }

    /**
     * Recycled holders keep the state of their previous row, so every view set here is set in both
     * branches of each condition.
     */
    public void onBindViewHolder(final CategoryViewHolder viewHolder, final int position) {
        // Set item views based on your views and data model
        viewHolder.name.setText(ApplicationBase.getInstance().getDisplayName(categories.get(position).getName()));
        // Converted to a String because setText(int) would treat the count as a string resource
        // id.
        viewHolder.imageCount.setText(Integer.toString(categories.get(position).getCount()));

        // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
        // between categories with and without new images.
        if(categories.get(position).hasNewImages())
            viewHolder.newBadge.setVisibility(View.VISIBLE);
        else
            viewHolder.newBadge.setVisibility(View.INVISIBLE);

        if(categories.get(position).isSubscribed())
            viewHolder.subscribeButton.setImageResource(R.drawable.ic_star_white_24dp);
        else
            viewHolder.subscribeButton.setImageResource(R.drawable.ic_star_border_white_24dp);

        // A fresh listener is attached on each bind, replacing the one from the holder's previous
        // row.
        viewHolder.subscribeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The branch is chosen from the state before the toggle, so the event name and the
                // new star icon describe the change being made.
                if(categories.get(position).isSubscribed()) {
                    CustomEvent evDefinition = new CustomEvent("Category UnSubscribe").putCustomAttribute("Category", categories.get(position).getId()).putCustomAttribute("Method", "Category List Screen");
                    Answers.getInstance().logCustom(evDefinition);

                    viewHolder.subscribeButton.setImageResource(R.drawable.ic_star_border_white_24dp);
                }
                else {
                    CustomEvent evDefinition = new CustomEvent("Category Subscription").putCustomAttribute("Category", categories.get(position).getId()).putCustomAttribute("Method", "Category List Screen");
                    Answers.getInstance().logCustom(evDefinition);

                    viewHolder.subscribeButton.setImageResource(R.drawable.ic_star_white_24dp);
                }

                // The flag flips only after the icon and event, and the database write that
                // follows stores the new value.
                categories.get(position).setSubscribed(!categories.get(position).isSubscribed());

                database.setSubscribed(categories.get(position).getId(), categories.get(position).isSubscribed());

                // Lets the host react to the subscription change, for example by reloading other
                // screens.
                callback.onAction();
            }
        });

        // The listener drives the spinner and the row colour; displayImage is asynchronous, so
        // these callbacks run after onBindViewHolder returns.
        imageLoader.displayImage(categories.get(position).getThumbUrl(), viewHolder.image, displayOptions, new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String s, View view) {
                viewHolder.spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // Only logs the failure type; the row keeps whatever the display options put in
                // the image view.
                switch (failReason.getType()) {
                    case IO_ERROR:
                        Log.d("MaterialWallpaper", "Input/Output error");
                        break;
                    case DECODING_ERROR:
                        Log.d("MaterialWallpaper", "Image can't be decoded");
                        break;
                    case NETWORK_DENIED:
                        Log.d("MaterialWallpaper", "Downloads are denied");
                        break;
                    case OUT_OF_MEMORY:
                        Log.d("MaterialWallpaper", "Out Of Memory error");
                        break;
                    case UNKNOWN:
                        Log.d("MaterialWallpaper", "Unknown error");
                        break;
                }

                // The spinner is hidden on both failure and completion, so it never stays visible
                // after a load ends.
                viewHolder.spinner.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // The colour fields cache the background colour and the title text colour.
                // A colour of 0 means no colour has been chosen yet, and the app-wide refresh
                // flag forces a new pick.
                if(categories.get(position).getColour()==0 || ApplicationBase.shouldRefreshColours()) {
                    // A provisional colour from the cycle, shown at once so the row is not left
                    // uncoloured while Palette runs.
                    categories.get(position).setColour(nextColour());
                    // Reset alongside the colour so a stale title colour from an earlier pick is
                    // not kept with the new background.
                    categories.get(position).setContrastColour(-1);

                    viewHolder.detailLayout.setBackgroundColor(categories.get(position).getColour());

                    // Palette cannot read a null or recycled bitmap; in that case the provisional
                    // colour stays in memory and is not saved.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        // Palette works in the background, so the callback may run after the row
                        // has been rebound to another position; it then only stores the colour.
                        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                            @SuppressWarnings("ResourceType")
                            public void onGenerated(Palette palette) {
                                if (palette != null) {
                                    // Falls back from vibrant to dark vibrant to muted; if none
                                    // exists, the provisional colour stays and nothing is written
                                    // to the database.
                                    Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();

                                    if (vibrantSwatch == null)
                                        vibrantSwatch = palette.getDarkVibrantSwatch();

                                    if (vibrantSwatch == null)
                                        vibrantSwatch = palette.getMutedSwatch();

                                    if (vibrantSwatch != null) {
                                        categories.get(position).setColour(vibrantSwatch.getRgb());
                                        categories.get(position).setContrastColour(vibrantSwatch.getTitleTextColor());

                                        // A row rebound to another category keeps its own colour.
                                        if (viewHolder.getAdapterPosition() == position)
                                            viewHolder.detailLayout.setBackgroundColor(categories.get(position).getColour());
                                        // Saves the swatch colours, so later binds take the
                                        // cached-colour branch unless the app-wide refresh flag is
                                        // set.
                                        database.updateCategory(categories.get(position));
                                    }
                                }
                            }
                        });
                    }
                }
                else
                    viewHolder.detailLayout.setBackgroundColor(categories.get(position).getColour());

                // Reached on every completion, whether the colour was reused or newly picked.
                viewHolder.spinner.setVisibility(View.GONE);
            }
        });
    }

    // Return the total count of items
    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public CardView card;
        public TextView name;
        public TextView imageCount;
        public ImageView newBadge;
        public ImageView image;
        /**
         * An ImageSwitcher builds its child views through a factory, so the factory set in the
         * constructor must exist before onBindViewHolder calls setImageResource.
         */
        public ImageSwitcher subscribeButton;
        public ProgressBar spinner;
        public RelativeLayout detailLayout;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        CategoryViewHolder(View itemView)
        {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            card = (CardView) itemView.findViewById(R.id.cardView);
            name = (TextView) itemView.findViewById(R.id.categoryName);
            imageCount = (TextView) itemView.findViewById(R.id.categoryImageCount);
            newBadge = (ImageView) itemView.findViewById(R.id.categoryImageNew);
            image = (ImageView) itemView.findViewById(R.id.categoryImage);
            spinner = (ProgressBar) itemView.findViewById(R.id.spinner);
            detailLayout = (RelativeLayout) itemView.findViewById(R.id.cardDetailLayout);
            subscribeButton = (ImageSwitcher) itemView.findViewById(R.id.btnSubscribe);
            // Each child ImageView is created from the application instance rather than the row's
            // context.
            subscribeButton.setFactory(new ViewSwitcher.ViewFactory() {
                public View makeView() {
                    return new ImageView(ApplicationBase.getInstance());
                }
            });
        }
    }
}
