/*
 * Holds one configuration entry: its key, a map from option names to values parsed from
 * comma-separated text, and a pending flag. ConfigItemGroupCollection groups items by getType and
 * getTypedKey, and toString rebuilds key=options text.
 */
package com.garrivik.proxmoxclient.pve.resources;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One config line. The first comma field without '=' is stored under "default", and each later
 * field is stored as a name=value pair. A later field without '=' belongs to the value before it,
 * as in free text with a comma.
 */
public class ConfigItem {

    String key;
    HashMap<String, String> values;
    boolean pending = false;

    public ConfigItem(String key, String values, boolean pending)
    {
        this.pending = pending;
        this.values = new HashMap<>();
        this.key = key;
        String valuesString;
        // A leading comma is added when the first field is a name=value pair, so split yields an
        // empty first element. Example: "size=32G" becomes ",size=32G", giving default "" and size
        // "32G".
        if(!values.contains(",") && values.contains("="))
            valuesString = "," + values;
        else if(values.contains(",") && values.substring(0, values.indexOf(",")).contains("="))
            valuesString = "," + values;
        else valuesString = values;

        String[] splittedValues = valuesString.split(",");
        this.values.put("default", splittedValues[0]);
        String vkey = "default";
        for (int i = 1; i < splittedValues.length; i++) {
            if (!splittedValues[i].contains("=")) {
                this.values.put(vkey, this.values.get(vkey) + "," + splittedValues[i]);
                continue;
            }
            // The name ends at the first '=', so "args=-a=1" gives name args and value "-a=1".
            vkey = splittedValues[i].substring(0, splittedValues[i].indexOf("="));
            String vval = splittedValues[i].substring(splittedValues[i].indexOf("=") + 1);
            this.values.put(vkey, vval);
        }
    }

    public String[] getValuesKeys()
    {
        ArrayList<String> valuesKeys = new ArrayList<>();
        for(String key : values.keySet())
            valuesKeys.add(key);
        return valuesKeys.toArray(new String[0]);
    }

    public String getValue(String key)
    {
        return values.get(key);
    }

    public boolean hasKey(String key)
    {
        return values.containsKey(key);
    }

    public void setValue(String key, String value)
    {
        values.put(key, value);
    }

    public String getKey()
    {
        return key;
    }

    /**
     * HashMap order is unspecified, so fields may come out in a different order than they were
     * parsed. The map always holds "default", so the builder is never empty when the final comma
     * is cut.
     */
    public String getValuesString() {
        StringBuilder sb = new StringBuilder();
        for (String key : values.keySet()) {
            if (!key.equals("default")) {
                sb.append(key);
                sb.append("=");
            }
            sb.append(getValue(key));
            sb.append(",");
        }
        String result = sb.toString().substring(0, sb.toString().length() - 1);
        // An empty default leaves a leading comma: default "" and size "32G" give ",size=32G",
        // which is trimmed to "size=32G".
        if (result.startsWith(","))
            result = result.substring(1);
        return result;
    }

    @Override
    public String toString()
    {
        return this.getKey() + "=" + this.getValuesString();
    }

    /**
     * Strips every digit and tags cdrom media, so scsi0 gives "scsi" and ide2 with media=cdrom
     * gives "ide-cdrom"; getTypedKey keeps the digits and gives "ide2-cdrom".
     */
    public String getType()
    {
        if(this.values.containsKey("media") && this.values.get("media").equals("cdrom"))
            return key.replaceAll("\\d","") + "-cdrom";
        return key.replaceAll("\\d","");
    }

    public String getTypedKey() {
        if(this.values.containsKey("media") && this.values.get("media").equals("cdrom"))
            return key + "-cdrom";
        return key;
    }

    public boolean isPending()
    {
        return pending;
    }

    public void setPending(boolean pending)
    {
        this.pending = pending;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
