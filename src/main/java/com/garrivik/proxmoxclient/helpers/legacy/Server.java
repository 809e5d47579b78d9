/*
 * Holds one server's login details; the port is kept as a string defaulting to "8006".
 */
package com.garrivik.proxmoxclient.helpers.legacy;

public class Server
    {
        public String host = "";
        public String user = "";
        public String password = "";
        public String realm = "";
        public String port = "8006";
    }
