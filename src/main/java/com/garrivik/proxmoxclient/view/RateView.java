/*
 * Inflates the rating layout into this LinearLayout and reads back the value chosen on its
 * RatingBar.
 */
package com.garrivik.proxmoxclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.garrivik.proxmoxclient.R;

public class RateView extends LinearLayout {

    RatingBar rateBar;
    public RateView(Context context) {
        super(context);
        init(context);
    }

    public RateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Run by both constructors, so rateBar is found before getRating is ever called.
     */
    void init(Context c){
        LayoutInflater lf = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lf.inflate(R.layout.view_rate, this, true);
        rateBar = findViewById(R.id.ratingBar);
    }

    /**
     * Returns the bar's value at call time as a float; no rounding is applied here.
     */
    public float getRating(){
        return rateBar.getRating();
    }
}
