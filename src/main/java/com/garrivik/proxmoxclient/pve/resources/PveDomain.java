/*
 * Login realm entry; hasTwoFa is true only when tfa is non-empty.
 */
package com.garrivik.proxmoxclient.pve.resources;

public class PveDomain {
    public String realm;
    public String tfa;
    public String type;

    public boolean hasTwoFa()
    {
        return (tfa != null && tfa.length() > 0);
    }
}
