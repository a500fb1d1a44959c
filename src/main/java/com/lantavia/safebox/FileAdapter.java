package com.lantavia.safebox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import browser.FileEntry;

import java.util.HashMap;
import java.util.Vector;

/**
 * @brief FileAdapter class used to draw an item of list listFiles (can be the safe side or the real file system).
 */
public final class FileAdapter extends BaseAdapter {

    /** Hash for the icon cache. */
    private static HashMap iconCache = null;
    /** Whether file items show their selection checkbox. */
    public boolean selectionMode = false;
    /** If the checkbox is checked. */
    public boolean checked = false;
    /** Vector for storing individual elements. */
    Vector items;
    /** Base activity. */
    private BaseActivity activity;
    /** Item layout. */
    private int itemLayout;
    /** Layout inflater. */
    private LayoutInflater inflater;


    /**
     * Constructor.
     * @param context base activity
     * @param textViewResourceId layout id
     * @param objects input data
     */
    public FileAdapter(final Context context, final int textViewResourceId, final Vector objects) {
        // The context must be a BaseActivity; any other Context throws ClassCastException here.
        activity = (BaseActivity) context;
        itemLayout = textViewResourceId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The icon cache is static, so it is shared by every adapter instance and survives for the
        // life of the process.
        if (iconCache == null) {
            iconCache = new HashMap();
        }

        // The vector is kept by reference, so later changes to it show up in getCount and getItem.
        items = objects;
    }

    /**
     * Get an item of the list at a given position.
     * @param position position
     * @return item at the given position; null in case of an invalid position
     */
    public FileEntry getItem(final int position) {
        FileEntry item = null;

        // Any position at or past the end yields null; that null is what getItemViewType maps to
        // the empty view type.
        if (items.size() > position) {
            item = (FileEntry) items.get(position);
        }

        return item;
    }

    /**
     * Get the item count from the list.
     * @return the number of items from the list
     */
    public int getCount() {
        return items.size();
    }

    /**
     * Get the number of view types: files, directories and the empty view.
     * @return number of view types
     */
    public int getViewTypeCount() {
        // Must stay at least one above the largest value getItemViewType returns, since list views
        // index recycled views by type.
        return 3;
    }

    /**
     * Get the view type for a given item. The view type will be 0 in case of a file, 1 in case of a directory and 2 for the
     * empty view at the end of the list.
     * @param position item position
     * @return the view type id
     */
    public int getItemViewType(final int position) {
        FileEntry item = getItem(position);
        // Virtual entries and positions beyond the data both use the empty layout.
        if (item == null || item.isVirtual) {
            return 2;
        } else if (item.isDirectory) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Method used to draw an item. It loads the correct layout based on the item type (e.g. empty view, normal view) and then
     * based on the file type it loads the correct full icon from the drawable resources.
     * @param position position
     * @param convertView view to be converted
     * @param parent parent view
     * @return a view displaying an item
     */
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        RowViewHolder holder;
        View viewToUse;
        FileEntry item = getItem(position);

        // Recycled views already carry a holder in their tag, so only fresh views are inflated and
        // wired up.
        if (convertView == null) {
            switch (getItemViewType(position)) {
                default:
                    // Files and directories share this branch.
                    viewToUse = inflater.inflate(itemLayout, null);

                    holder = new RowViewHolder(this);
                    holder.titleView = (TextView) viewToUse.findViewById(R.id.file_item_name);
                    holder.iconView = (ImageView) viewToUse.findViewById(R.id.file_item_icon);
                    holder.subtitleView = (TextView) viewToUse.findViewById(R.id.file_item_path);
                    holder.checkBox = (CheckBox) viewToUse.findViewById(R.id.ckSelect);

                    viewToUse.setTag(holder);

                    break;

                // The empty layout gets a holder with all views null, so the binding steps below
                // skip it.
                case 2:
                    //empty view
                    viewToUse = inflater.inflate(R.layout.file_item_empty, null);

                    holder = new RowViewHolder(this);
                    holder.titleView = null;
                    holder.iconView = null;
                    holder.subtitleView = null;
                    holder.checkBox = null;

                    viewToUse.setTag(holder);
                    break;
            }
        } else {
            viewToUse = convertView;
            holder = (RowViewHolder) viewToUse.getTag();
        }

        // Each binding step checks its view for null because the empty-view holder has none.
        // New and recycled rows alike show the current selection mode and checked state; the
        // selection checkbox is only made visible for non-directory items.
        if (holder.checkBox != null) {
            holder.checkBox.setVisibility(selectionMode && !item.isDirectory ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(checked);
        }

        if (holder.titleView != null) {
            holder.titleView.setText(item.name);
        }

        // editField is never set in this adapter, so this step only runs if other code fills it in
        // on the holder.
        if (holder.editField != null) {
            holder.editField.setText(item.name);
            holder.editField.selectAll();
            holder.editField.requestFocus();
        }

        if (holder.iconView != null) {
            int drawableId = R.drawable.na_ico;
            /* check if the item is a file or a directory */
            if (item.isDirectory) {
                if (item.isRemote) {
                    drawableId = R.drawable.cloud_folder_ico;
                } else {
                    drawableId = R.drawable.local_folder_ico;
                }
            } else {
                /* this is a file, parse extension */
                String extension = "";
                String name = item.name;
                int i = name.lastIndexOf(".");
                // A name without a dot keeps the na_ico default and never touches the cache.
                if (i != -1) {
                    // Extensions are lowercased so that "PDF" and "pdf" share one cache entry.
                    extension = name.substring(i + 1).toLowerCase();

                    // The cache stores the resolved drawable per extension, so the chain below
                    // runs once per extension per process.
                    if (!iconCache.containsKey(extension)) {
                        drawableId = R.drawable.na_ico;

                        /* special handling for apps */
                        if (extension.equals("apk")) {
                            drawableId = R.drawable.apk_ico;
                        }

                        // This if starts a new chain, so "apk" keeps apk_ico only because it
                        // matches none of the branches below, not even the MIME fallback.
                        if (extension.equals("pdf")) {
                            drawableId = R.drawable.pdf_ico;
                        } else if (extension.equals("bin")
                            || extension.equals("nrg")
                            || extension.equals("iso")
                            || extension.equals("cue")) {
                            drawableId = R.drawable.bin_ico;
                        } else if (extension.equals("doc")
                            || extension.equals("docx")
                            || extension.equals("rtf")) {
                            drawableId = R.drawable.doc_ico;
                        } else if (extension.equals("html")
                            || extension.equals("htm")) {
                            drawableId = R.drawable.html_ico;
                        } else if (extension.equals("ppt")
                            || extension.equals("pptx")
                            || extension.equals("pps")
                            || extension.equals("ppsx")) {
                            drawableId = R.drawable.ppt_ico;
                        } else if (extension.equals("xls")
                            || extension.equals("xlsx")) {
                            drawableId = R.drawable.xls_ico;
                        } else if (extension.equals("exe")
                            || extension.equals("com")
                            || extension.equals("bat")) {
                            drawableId = R.drawable.win_app_ico;
                        } else {
                            // Extensions not listed above fall back to the platform MIME map; MIME
                            // types outside audio, text, video and image keep na_ico.
                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                            if (mime != null) {
                                if (mime.startsWith("audio/")) {
                                    drawableId = R.drawable.music_ico;
                                } else if (mime.startsWith("text/")) {
                                    drawableId = R.drawable.txt_ico;
                                } else if (mime.startsWith("video/")) {
                                    drawableId = R.drawable.video_ico;
                                } else if (mime.startsWith("image/")) {
                                    drawableId = R.drawable.photo_ico;
                                }
                            } else {
                                drawableId = R.drawable.na_ico;
                            }
                        }

                        // The result is cached even when it is na_ico, so unknown extensions are
                        // not looked up again.
                        iconCache.put(extension, drawableId);
                    }

                    drawableId = (Integer) iconCache.get(extension);
                }
            }

            /* set the image resource accordingly */
            holder.iconView.setImageResource(drawableId);
        }

        if (holder.subtitleView != null) {
            // The subtitle is always the parent path with a leading slash, e.g. parentPath "docs"
            // shows "/docs".
            holder.subtitleView.setText("/" + item.parentPath);
        }

        return viewToUse;
    }

    /**
     * Get the id of an item, which is its position.
     * @param position position
     * @return the position
     */
    @Override
    public long getItemId(final int position) {
        // Ids are positions and therefore not stable when the vector changes.
        return position;
    }
}
