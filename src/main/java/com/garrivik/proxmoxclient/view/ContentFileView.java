/*
 * Shows one storage content file as a row of name, format, content type and size. The file
 * constructor stores the ContentFile before init runs, so the text fields are filled from it. The
 * AttributeSet constructor leaves contentFile null, so init only inflates the layout and leaves
 * its texts as they are.
 */
package com.garrivik.proxmoxclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.proxmoxclient.R;
import com.garrivik.proxmoxclient.helpers.UnitHelper;
import com.garrivik.proxmoxclient.pve.resources.ContentFile;

public class ContentFileView extends LinearLayout {
    ContentFile contentFile;

    public ContentFileView(Context context, ContentFile file){
        super(context);
        contentFile = file;
        init(context);
    }

    public ContentFileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void init(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_storage_content_file, this, true);
        TextView tvName = findViewById(R.id.tvName);
        TextView tvFormat = findViewById(R.id.tvFormat);
        TextView tvType = findViewById(R.id.tvType);
        TextView tvSize = findViewById(R.id.tvSize);
        if(contentFile != null) {
            // The name shown is the part of volid after the first "/", so "store:kind/file.img"
            // becomes "file.img". If there is no "/", indexOf returns -1 and the whole volid is
            // kept.
            tvName.setText(contentFile.volid.substring(contentFile.volid.indexOf("/") + 1));
            tvFormat.setText(contentFile.format);
            tvType.setText(contentFile.content);
            // The size is formatted by UnitHelper, unlike the other three fields, which are shown
            // as they are.
            tvSize.setText(UnitHelper.humanReadableByteCount(contentFile.size,false));
        }
    }
}
