/*
 * Plain holder of VNC connection fields, including port, ticket and certificate.
 */
package com.garrivik.proxmoxclient.pve.resources;

public class VncInfo {
    public String cert;
    public int port;
    public String ticket;
    public String upid;
    public String user;
    public String websocketuri;
}
