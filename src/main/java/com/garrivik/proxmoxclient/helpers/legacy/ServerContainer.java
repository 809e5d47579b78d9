/*
 * Holds the saved server list along with app-wide values. Adding or removing a server rebuilds the
 * servers array instead of changing it in place.
 */
package com.garrivik.proxmoxclient.helpers.legacy;

import java.util.ArrayList;
import java.util.Objects;

public class ServerContainer
    {
        public void addServer(Server server) throws Exception {
            ArrayList<Server> serverList = new ArrayList<Server>();
            for (Server s : servers) {
                serverList.add(s);
                // A server is a duplicate when host, user, password and realm all match. Port is
                // not compared, so the same login on another port is rejected.
                if (Objects.equals(server.host, s.host) && Objects.equals(server.user, s.user)
                        && Objects.equals(server.password, s.password) && Objects.equals(server.realm, s.realm))
                    throw new Exception("Server already added");
            }
            serverList.add(server);
            servers = serverList.toArray(new Server[] {});
        }

        public void delServer(Server server) {
            ArrayList<Server> serverList = new ArrayList<Server>();
            for (Server s : servers) {
                serverList.add(s);
            }
            // Server declares no equals, so only that same instance is removed; an equal-looking
            // copy leaves the list unchanged.
            serverList.remove(server);
            servers = serverList.toArray(new Server[] {});
        }

        public long proExpireMS = 0;
        public int lastVersionCode = 0;
        public String deviceID = "";
        public boolean hasPRO = false;
        public Server[] servers = new Server[0];
    }
