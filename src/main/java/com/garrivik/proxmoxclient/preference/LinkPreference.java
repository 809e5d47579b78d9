/*
 * A settings row whose title and summary come from XML. Tapping it opens the link attribute in
 * another app through an ACTION_VIEW intent. It reuses the billing row layout for its text views.
 */
package com.garrivik.proxmoxclient.preference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.helpers.DebugUtils;

public class LinkPreference extends Preference {

    String title, summary, link;
    TextView tvTitle, tvSummary;

    public LinkPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinkPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        title = getContext().getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "title", R.string.not_set));
        summary = getContext().getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "summary", R.string.not_set));
        // The link is read as a string resource, so a missing attribute gives the not_set text,
        // which is then parsed as the URI.
        link = getContext().getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "link", R.string.not_set));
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
        tvSummary.setText(summary);
    }

    @Override
    protected void onClick() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // The intent is started from the preference's context. If no app handles the URI, the
            // resulting ActivityNotFoundException is caught and logged, so the tap does nothing
            // visible instead of crashing the settings screen.
            getContext().startActivity(i);
        }
        catch(Exception e)
        {
            DebugUtils.e("LinkPreference","Error while opening link", e);
        }
    }
}
