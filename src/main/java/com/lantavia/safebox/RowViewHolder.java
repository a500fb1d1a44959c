/*
 * Keeps a list row's title, subtitle, icon, checkbox and edit field views in public fields, along
 * with the FileAdapter passed at construction.
 */
package com.lantavia.safebox;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

final class RowViewHolder {
    public TextView titleView;
    public TextView subtitleView;
    public ImageView iconView;
    public CheckBox checkBox;
    public EditText editField;
    private FileAdapter adapter;
    
    RowViewHolder(FileAdapter adapter) {
        this.adapter = adapter;
    }
}
