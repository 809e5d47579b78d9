/*
 * A settings row whose summary is the device ID from DeviceIdHelper. Tapping it copies the ID to
 * the clipboard and shows a short toast. It reuses the billing row layout for its title and
 * summary views.
 */
package com.garrivik.proxmoxclient.preference;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.helpers.DeviceIdHelper;

public class DebugPreference extends Preference {

    String title;
    TextView tvTitle, tvSummary;

    public DebugPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        title = getContext().getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "title", R.string.not_set));
        setLayoutResource(R.layout.billing_preference);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        tvTitle = (TextView) holder.findViewById(R.id.tvTitle);
        tvSummary = (TextView) holder.findViewById(R.id.tvSummary);
        refreshSettings();
    }

    void refreshSettings() {
        tvTitle.setText(title);
        // The ID is fetched again on every refresh instead of being cached in a field.
        tvSummary.setText(DeviceIdHelper.getID(getContext()));
    }

    @Override
    protected void onClick() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // "label" is only the clip's description; the copied text is the device ID alone.
        ClipData clip = ClipData.newPlainText("label", DeviceIdHelper.getID(getContext()));
        clipboard.setPrimaryClip(clip);
        // The summary is rebound after copying, so it shows the same value that went to the
        // clipboard.
        refreshSettings();
        Toast.makeText(getContext(), R.string.copied, Toast.LENGTH_SHORT).show();
    }
}
