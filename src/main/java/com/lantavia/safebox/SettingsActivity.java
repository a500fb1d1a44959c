/*
 * Builds a plain ListView backed by a SettingsAdapter that gets this activity as its click
 * listener, so every row tap arrives in onClick keyed by the row view's tag. The passcode row
 * opens PasscodeActivity for a result, and any result that comes back redraws the list so the row
 * matches the stored preferences.
 */
package com.lantavia.safebox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * The settings list: account, passcode, unlink, about and help.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private SettingsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        adapter = new SettingsAdapter(this, this);
        list.setAdapter(adapter);
        setContentView(list);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the passcode row follows the preferences
        adapter.notifyDataSetChanged();
    }

    public void onClick(View view) {
        // The tag must be an Integer set on the row view; a missing tag fails the unboxing with a
        // NullPointerException, and tags without a case do nothing.
        switch ((Integer) view.getTag()) {
        case 3:
            Intent intent = new Intent(this, PasscodeActivity.class);
            intent.setAction("set_passcode");
            startActivityForResult(intent, 10);
            break;
        case 4:
            app.logout();
            startActivity(new Intent(this, SafeBoxStart.class));
            // Result code 4 tells a screen that started settings for a result that the user logged
            // out.
            setResult(4);
            finish();
            break;
        case 9:
            startActivity(new Intent(this, GettingStartedActivity.class));
            break;
        case 10:
            startActivity(new Intent(this, FeedbackActivity.class));
            break;
        default:
            break;
        }
    }
}
