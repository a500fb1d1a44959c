/*
 * Builds the settings screen as a fixed list of eleven rows, where each position in getView picks
 * its own layout and content. getItemViewType sorts those same positions into section labels,
 * buttons and plain text rows. The two methods must agree, so adding or moving a row means
 * changing itemKeys, getItemViewType and getView together. Button rows and the getting-started row
 * carry their position as a tag and send clicks to the settings activity, which can use the tag to
 * tell which row was pressed.
 */
package com.lantavia.safebox;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

/**
 * Settings list adapter.
 */
public final class SettingsAdapter extends ArrayAdapter {

    /** Settings activity.*/
    private SettingsActivity activity;
    /** View id's.*/
    private final Integer[] itemKeys = new Integer[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /** View inflater.*/
    private LayoutInflater inflater;

    /**
     * Each key equals its own position, so the item for row n is just n; a position outside 0 to
     * 10 throws an array index exception.
     */
    @Override
    public Object getItem(final int position) {
        return itemKeys[position];
    }

    /**
     * Default constructor.
     * @param activ Activity instance.
     * @param context Application context.
     */
    public SettingsAdapter(final SettingsActivity activ, final Context context) {
        // No objects are passed to the base ArrayAdapter; the row count comes from getCount
        // instead of the base list.
        super(context, R.layout.settings_simple_item);
        activity = activ;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Length of items.
     * @return {@link Integer} Length.
     */
    @Override
    public int getCount() {
        // Eleven rows, one for each key, matching positions 0 to 10 handled in getView and
        // getItemViewType.
        return itemKeys.length;
    }

    /**
     * @return the number of view types.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Returns the type of the view represented by the list element of this adapter.
     * @param position The element position in the adapter.
     * @return the type of the view.
     */
    @Override
    public int getItemViewType(final int position) {
        // Type 0 is a section label, 1 a button row and 2 a plain text row; any position not
        // listed below, such as 1 or 6, stays 2.
        int viewType = 2; //simple element
        switch (position) {
            //black label
            case 0:
            case 5:
            case 8:
                viewType = 0;
                break;

            //buttons
            case 3:
            case 4:
            case 10:
                viewType = 1;
                break;

            default:
                break;
        }

        return viewType;
    }

    /**
     * Get a view for the given element in the adapter list.
     * @param position The element position in the adapter.
     * @param convertView The old view reference.
     * @param parent The parent group of all views.
     * @return The view associated to the element.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View viewToUse;

        // Every listed position inflates a fresh view, so a recycled convertView is only returned
        // by the default branch.
        switch (position) {
            case 0:
                viewToUse = inflater.inflate(R.layout.settings_section_item, null);

                TextView labelBlack = (TextView) viewToUse.findViewById(R.id.settings_section_label);
                labelBlack.setText(R.string.settings_account_label);
                break;

            case 1:
                viewToUse = inflater.inflate(R.layout.settings_simple_item, null);

                TextView labelUser = (TextView) viewToUse.findViewById(R.id.settings_simple_item);
                labelUser.setText(activity.getString(R.string.settings_email_details, SafeBoxUtils.username));
                break;

            case 2:
                viewToUse = inflater.inflate(R.layout.settings_simple_item, null);

                TextView labelMemory = (TextView) viewToUse.findViewById(R.id.settings_simple_item);
                // Both values are divided by 1024 before use; for example, a used value of 512 and
                // a quota of 2048 become 0.5 and 2.0.
                float usedStorage = activity.listManager.storageUsed / 1024.0F;
                float maximumStorage = activity.listManager.storageQuota / 1024.0F;
                float percent = 100.0F;

                // A zero quota would make the division below divide by zero, so the maximum is set
                // to 1 and usage to 0.
                if (maximumStorage == 0) {
                    maximumStorage = 1; //mb
                    usedStorage = 0; //mb
                }


                // When usage reads zero but the list holds items, usage is set to one hundredth of
                // the maximum, so the bar shows exactly 1% instead of 0%.
                if (usedStorage == 0 && activity.listManager.items.size() > 0) {
                    usedStorage = maximumStorage / 100.0F;
                }

                // Multiply before dividing; with 0.5 used of 2.0, percent becomes 100 * 0.5 / 2.0
                // = 25.
                percent *= usedStorage;
                percent /= maximumStorage;

                // A small nonzero share, such as 0.003 of 2.0 giving 0.15, is shown as 1% so that
                // real usage is never displayed as zero.
                if (percent > 0 && percent < 1) {
                    percent = 1; //round to 1%
                }

                labelMemory.setText(activity.getString(R.string.settings_storage_details, percent, "%", maximumStorage));
                break;

            case 3:
                viewToUse = inflater.inflate(R.layout.settings_button_item, null);

                Button button = (Button) viewToUse.findViewById(R.id.settings_button);
                // The button says edit when a passcode is already stored under the PASSCODE
                // preference key, and create otherwise.
                if (activity.prefs.contains("PASSCODE")) {
                    button.setText(R.string.settings_passcode_edit_button);
                } else {
                    button.setText(R.string.settings_passcode_button);
                }
                // The tag matches the row position, so the shared click handler in the activity
                // can tell this button apart from rows 4, 9 and 10.
                button.setTag(3);
                button.setOnClickListener(activity);
                break;

            case 4:
                viewToUse = inflater.inflate(R.layout.settings_button_item, null);

                button = (Button) viewToUse.findViewById(R.id.settings_button);
                button.setText(R.string.settings_unlink_button);
                button.setBackgroundResource(R.drawable.red_button);
                button.setTag(4);
                button.setOnClickListener(activity);
                break;

            case 5:
                viewToUse = inflater.inflate(R.layout.settings_section_item, null);

                labelBlack = (TextView) viewToUse.findViewById(R.id.settings_section_label);
                labelBlack.setText(R.string.settings_about_label);
                break;

            case 6:
                viewToUse = inflater.inflate(R.layout.settings_simple_item, null);

                labelBlack = (TextView) viewToUse.findViewById(R.id.settings_simple_item);
                // If the package lookup fails, this default version text is shown instead.
                String version = "1.0";

                try {
                    version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                labelBlack.setText(activity.getString(R.string.settings_about_version, version));
                break;

            case 7:
                viewToUse = inflater.inflate(R.layout.settings_simple_item, null);

                labelBlack = (TextView) viewToUse.findViewById(R.id.settings_simple_item);
                labelBlack.setText(activity.getString(R.string.settings_about_terms_and_conditions));
                break;

            case 8:
                viewToUse = inflater.inflate(R.layout.settings_section_item, null);

                labelBlack = (TextView) viewToUse.findViewById(R.id.settings_section_label);
                labelBlack.setText(R.string.settings_help_section_label);
                break;

            case 9:
                viewToUse = inflater.inflate(R.layout.settings_simple_item, null);

                labelBlack = (TextView) viewToUse.findViewById(R.id.settings_simple_item);
                labelBlack.setText(activity.getString(R.string.settings_help_view_getting_started));
                // This row is a plain text row, not a button, yet the whole view is made clickable
                // and tagged with its position.
                viewToUse.setTag(9);
                viewToUse.setOnClickListener(activity);
                break;

            case 10:
                viewToUse = inflater.inflate(R.layout.settings_button_item, null);

                button = (Button) viewToUse.findViewById(R.id.settings_button);
                button.setText(R.string.settings_help_send_feedback_button);
                button.setBackgroundResource(R.drawable.black_button);
                button.setTag(10);
                button.setOnClickListener(activity);
                break;

            default:
                // This branch is only reached for positions beyond the eleven rows.
                viewToUse = convertView;
                break;
        }

        return viewToUse;
    }
}
