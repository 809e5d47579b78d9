/*
 * Shows the app's settings from the settings XML and adjusts their layout. Top-level preferences
 * reserve no icon space; when rows are bound, category rows lose their left padding, icon frames
 * without an icon are hidden, and the custom billing, debug and link rows copy the side padding of
 * the last ordinary row bound. Divider lines are turned off once the view exists.
 */
package com.garrivik.proxmoxclient.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.preference.BillingPreference;
import com.garrivik.proxmoxclient.preference.DebugPreference;
import com.garrivik.proxmoxclient.preference.LinkPreference;

public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);
        getActivity().setTitle(getString(R.string.app_name) + " - " + getString(R.string.settings));
    }

    @Override
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        super.setPreferenceScreen(preferenceScreen);
        if (preferenceScreen != null) {
            final int count = preferenceScreen.getPreferenceCount();
            for (int i = 0; i < count; i++) {
                final Preference preference = preferenceScreen.getPreference(i);
                preference.setIconSpaceReserved(false);
            }
        }
    }


    /**
     * Side padding taken from the last ordinary preference row that was bound; until one has been
     * bound, both stay 0.
     */
    int paddingLeft;
    int paddingRight;

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override
            @SuppressLint("RestrictedApi")
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                final Preference preference = getItem(position);
                // Category headers have every nested layout's left padding removed so their titles
                // line up at the left edge.
                if (preference instanceof PreferenceCategory) {
                    SettingsFragment.this.setZeroPaddingToLayoutChildren(holder.itemView);
                } else {
                    View iconFrame = holder.itemView.findViewById(R.id.icon_frame);
                    if (iconFrame != null) {
                        // Hides the icon frame on rows without an icon, so their text starts at
                        // the row's edge.
                        iconFrame.setVisibility(preference.getIcon() == null ? View.GONE : View.VISIBLE);
                    }
                    // These custom rows copy the remembered side padding and get zero top and
                    // bottom padding, so they line up with ordinary rows bound before them.
                    if(preference instanceof BillingPreference || preference instanceof DebugPreference || preference instanceof LinkPreference){
                        holder.itemView.setPadding(paddingLeft, 0, paddingRight, 0);
                    } else {
                        // Each ordinary row bound updates the remembered padding, so the value
                        // depends on which rows were bound last.
                        paddingLeft = holder.itemView.getPaddingLeft();
                        paddingRight = holder.itemView.getPaddingRight();
                    }
                }
            }
        };
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A transparent divider with zero height removes the lines between rows.
        setDivider(new ColorDrawable(Color.TRANSPARENT));
        setDividerHeight(0);
    }

    /**
     * Walks the tree depth-first and sets left padding to 0 on each ViewGroup that has children,
     * keeping top, right and bottom. A view that is not a ViewGroup, or a group with no children,
     * is left as it is.
     */
    private void setZeroPaddingToLayoutChildren(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            setZeroPaddingToLayoutChildren(viewGroup.getChildAt(i));
            viewGroup.setPadding(0, viewGroup.getPaddingTop(), viewGroup.getPaddingRight(), viewGroup.getPaddingBottom());
        }
    }

}
