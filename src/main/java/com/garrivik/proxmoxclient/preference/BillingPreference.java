/*
 * A settings row that shows whether a purchase is active, and starts the purchase when tapped. XML
 * attributes set the title, a summary for each outcome, and a type: "1" checks and buys the
 * lifetime item, and any other value checks and buys the subscription. On bind it shows a loading
 * text and asks BillingConnector for the status. The PROResponse callback shows the result and
 * stores the pro setting when the result is positive. The Response callback from a purchase runs
 * the check again.
 */
package com.garrivik.proxmoxclient.preference;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.billing.BillingConnector;
import com.garrivik.proxmoxclient.helpers.DBHelper;

public class BillingPreference extends Preference implements BillingConnector.OnCheckSubscriptionResponse, BillingConnector.PurchaseResponse {

    String title, summaryOK, summaryERR,type;
    TextView tvTitle, tvSummary;

    public BillingPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BillingPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Text attributes are read from the app namespace as resource IDs; a missing one falls
        // back to R.string.not_set. type is read as a raw string.
        title = getContext().getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "title", R.string.not_set));
        type = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "type");
        summaryERR = getContext().getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "summary_ERR", R.string.not_set));
        summaryOK = getContext().getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "summary_OK", R.string.not_set));

        setLayoutResource(R.layout.billing_preference);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The views are cached on each bind; refreshSettings and PROResponse write to them, so
        // they depend on a bind having happened first.
        tvTitle = (TextView) holder.findViewById(R.id.tvTitle);
        tvSummary = (TextView) holder.findViewById(R.id.tvSummary);
        refreshSettings();
    }

    void refreshSettings() {
        tvTitle.setText(title);
        tvSummary.setText(R.string.loading);
        BillingConnector connector = new BillingConnector();
        if(type.equals("1"))
            connector.CheckLifetime(getContext(),this);
        else
            connector.CheckSubscriptions(getContext(), this);
    }

    @Override
    public void PROResponse(boolean response) {
        // Only a positive result writes "pro" = "true" to the database; a negative one leaves any
        // earlier stored value in place.
        if(response) {
            DBHelper helper = new DBHelper(getContext());
            helper.setSetting("pro", "true");
            helper.close();
            tvSummary.setText(summaryOK);
        }
        else
            tvSummary.setText(summaryERR);
    }

    @Override
    public void Response(boolean success) {
        // When a purchase flow ends, the status is checked again whether it succeeded or not, so
        // the shown summary comes from the check, not from this flag.
        refreshSettings();
    }

    @Override
    protected void onClick() {
        BillingConnector connector = new BillingConnector();
        if(type.equals("1"))
            connector.PurchasePROLifetime(getActivity(), this);
        else
            connector.PurchasePRO(getActivity(), this);
    }

    Activity getActivity() {
        return getPrefActivity();
    }

    /**
     * Unwraps one level of ContextThemeWrapper to find the hosting Activity. It returns null when
     * the context is neither an Activity nor a wrapper directly around one.
     */
    public Activity getPrefActivity() {
        Context context = getContext();
        if (context instanceof ContextThemeWrapper) {
            ContextThemeWrapper wrapper = (ContextThemeWrapper) context;
            if (wrapper.getBaseContext() instanceof Activity) {
                return (Activity) wrapper.getBaseContext();
            }
        } else if (context instanceof Activity) {
            return (Activity) context;
        }
        return null;
    }
}
