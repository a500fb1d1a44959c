/*
 * On click, makes the activity's ckAll view visible, switches its adapter into selection mode,
 * then notifies the adapter so the list redraws.
 */
package com.lantavia.safebox;

import android.view.View;

final class SelectAllClickListener implements View.OnClickListener {
    
    private UploadActivity activity;

    SelectAllClickListener(UploadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {

        activity.findViewById(R.id.ckAll).setVisibility(View.VISIBLE);

        activity.adapter.selectionMode = true;
        activity.adapter.notifyDataSetChanged();

    }

}
