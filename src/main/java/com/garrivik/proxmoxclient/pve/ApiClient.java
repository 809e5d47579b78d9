/*
 * Wraps the Proxmox VE HTTP API under /api2/json for the app. Each API method builds an endpoint
 * path and hands the work to a Promise. The request goes out through one of three private HTTP
 * helpers, and the JSON reply is turned into resource objects wrapped in ObjectResult. Login
 * stores the server, ticket and CSRF token in static fields that every instance and every later
 * request reads, so Login, or getDomains (which sets only the server), has to run before the other
 * calls. In most methods a reply lacking a "data" key ends in an exception or a cancel, while the
 * save and snapshot calls report false instead.
 */
package com.garrivik.proxmoxclient.pve;

import android.content.Context;

import com.google.gson.Gson;
import com.garrivik.proxmoxclient.helpers.DBHelper;
import com.garrivik.proxmoxclient.helpers.DebugUtils;
import com.garrivik.proxmoxclient.helpers.Promise;
import com.garrivik.proxmoxclient.pve.resources.ConfigItem;
import com.garrivik.proxmoxclient.pve.resources.ConfigItemGroupCollection;
import com.garrivik.proxmoxclient.pve.resources.ContentFile;
import com.garrivik.proxmoxclient.pve.resources.Lxc;
import com.garrivik.proxmoxclient.pve.resources.Node;
import com.garrivik.proxmoxclient.pve.resources.NodeStatus;
import com.garrivik.proxmoxclient.pve.resources.PveDomain;
import com.garrivik.proxmoxclient.pve.resources.PveNetInterface;
import com.garrivik.proxmoxclient.pve.resources.Qemu;
import com.garrivik.proxmoxclient.pve.resources.RRDData;
import com.garrivik.proxmoxclient.pve.resources.Resource;
import com.garrivik.proxmoxclient.pve.resources.Result;
import com.garrivik.proxmoxclient.pve.resources.Snapshot;
import com.garrivik.proxmoxclient.pve.resources.Storage;
import com.garrivik.proxmoxclient.pve.resources.VncInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Held in static fields, so the server, ticket and token set by Login are shared by every
     * ApiClient instance, including ones created later through getInstance.
     */
    private static DBHelper.Server server;
    private static String ticket;
    private static String csrfToken;
    private Context context;
    public String getTicket(){
        return ticket;
    }
    public String getCSRFfToken(){
        return csrfToken;
    }

    public DBHelper.Server getServer() {
        return server;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns a fresh instance bound to the given context on every call; login state carries over
     * between instances only because it lives in the static fields.
     */
    public static ApiClient getInstance(Context context) {
        ApiClient client = new ApiClient();
        client.setContext(context);
        return client;
    }

    /**
     * True once a server is set and a ticket was stored; getDomains sets the server without a
     * ticket, so getDomains alone does not make this true.
     */
    public boolean isLoggedIn(){
        return server != null && ticket != null;
    }

    /**
     * Posts the stored username, password and realm, plus the one-time code when one is given, to
     * the ticket endpoint. On a reply with "data" it stores the returned ticket and CSRF token for
     * all later requests. The promise resolves only with SUCCESS; a null reply or one without
     * "data" ends in an exception instead of a FAIL or OTP_REQUESTED result.
     */
    public Promise<LoginResult> Login(DBHelper.Server server, String otp){
        // Assigns the static server first because makePOSTRequest builds its URL from it, and the
        // params below read it back through the static field.
        this.server = server;
        Promise<LoginResult> promise = new Promise<LoginResult>(context);
        promise.run((resolver)->{
            HashMap<String, String> params = new HashMap<>();
            params.put("username", ApiClient.server.getUsername());
            params.put("password", ApiClient.server.getPassword());
            params.put("realm", ApiClient.server.getRealm());
            if (otp!=null)
                params.put("otp", otp);
            // For a non-200 status makePOSTRequest returns a JSON object such as
            // {"success":0,"code":401,"response":"..."}, which has no "data" key and so reaches
            // the exception below.
            String data = makePOSTRequest("/api2/json/access/ticket", params);
            if (data == null)
                throw new IOException("Connection error.");
            JSONObject obj = new JSONObject(data);
            if (obj.has("data")){
                JSONObject arr = obj.getJSONObject("data");
                ticket = arr.getString("ticket");
                csrfToken = arr.getString("CSRFPreventionToken");
                resolver.resolve(new LoginResult(LoginResult.SUCCESS, null));
            }else{
                throw new Exception("Request failed. "+data);
            }
        });

        return promise;
    }

    /**
     * Fetches every cluster resource and maps each entry by its "type" field to Qemu, Storage,
     * Node or Lxc through Gson, then resolves with them sorted by id.
     */
    public Promise<ObjectResult<Resource[]>> getResources(){
        Promise<ObjectResult<Resource[]>> promise = new Promise<ObjectResult<Resource[]>>(context);
        promise.run((resolver) -> {
            String data = makeGETRequest("/api2/json/cluster/resources");
            if (data == null)
                throw new IOException("Connection error.");
            Gson gson = new Gson();
            JSONObject obj = new JSONObject(data);
            if (obj.has("data")) {
                ArrayList<Resource> resources = new ArrayList<>();
                JSONArray arr = obj.getJSONArray("data");
                for(int i=0;i<arr.length();i++){
                    JSONObject jobj = arr.getJSONObject(i);
                    // Entries of any other type match no case and are dropped from the result.
                    switch (jobj.getString("type")){
                        case "qemu":
                        {
                            resources.add(gson.fromJson(jobj.toString(), Qemu.class));
                            break;
                        }
                        case "storage":
                        {
                            resources.add(gson.fromJson(jobj.toString(), Storage.class));
                            break;
                        }
                        case "node":
                        {
                            resources.add(gson.fromJson(jobj.toString(), Node.class));
                            break;
                        }
                        case "lxc":
                        {
                            resources.add(gson.fromJson(jobj.toString(), Lxc.class));
                            break;
                        }
                    }
                }
                // Plain String.compareTo ordering, so ids compare character by character: "x/10"
                // sorts before "x/9" because '1' precedes '9'.
                Collections.sort(resources, (lhs, rhs) -> {
                    return lhs.id.compareTo(rhs.id);
                });
                resolver.resolve(new ObjectResult<>(resources.toArray(new Resource[0]), Result.SUCCESS));
            }else{
                throw new Exception("Request failed. " + data);
            }
        });

        return promise;
    }

    /**
     * Loads time-series samples for one resource; timeframe is lowercased and cf uppercased before
     * use, so "Hour" and "average" are sent as "hour" and "AVERAGE".
     */
    public Promise<ObjectResult<RRDData[]>> getRRDData(String node, String type, String id, String timeframe, String cf){
        Promise<ObjectResult<RRDData[]>> promise = new Promise<>(context);
        promise.run((resolver) -> {
            String path = "/api2/json/nodes/"+node+"/"+type+"/"+id+"/rrddata"+"?timeframe="+timeframe.toLowerCase()+"&cf="+cf.toUpperCase();
            // Collapses doubled slashes left by empty segments, and it has to loop because one
            // replace turns "///" into "//". For example, an empty type and id give
            // "nodes/n///rrddata"; one pass leaves "nodes/n//rrddata" and a second gives
            // "nodes/n/rrddata".
            while(path.contains("//")){
                path = path.replace("//", "/");
            }
            String data = makeGETRequest(path);
            if (data == null)
                throw new IOException("Connection error.");
            Gson gson = new Gson();
            JSONObject obj = new JSONObject(data);
            if (obj.has("data")) {
                JSONArray arr = obj.getJSONArray("data");
                RRDData[] rrdData = gson.fromJson(arr.toString(), RRDData[].class);
                resolver.resolve(new ObjectResult<>(rrdData, Result.SUCCESS));
            }else{
                throw new Exception("Request failed. " + data);
            }
        });

        return promise;
    }

    /**
     * Posts an empty form to status/<task> for a guest, e.g. task "start" hits .../status/start;
     * any reply with "data" counts as success and the data value itself is not inspected.
     */
    public Promise<ObjectResult<Boolean>> manageVMState(String node, String type, String id, String task){
        Promise<ObjectResult<Boolean>> promise = new Promise<>(context);
        promise.run((resolver) -> {
            String path = "/api2/json/nodes/"+node+"/"+type+"/"+id+"/status/"+task;
            while(path.contains("//"))
                path = path.replace("//", "/");
            String data = makePOSTRequest(path, new HashMap<>());
            if (data == null)
                throw new IOException("Connection error.");
            JSONObject obj = new JSONObject(data);
            if (obj.has("data")){
                resolver.resolve(new ObjectResult<>(true, Result.SUCCESS));
            }else{
                throw new Exception("Request failed. "+data);
            }
        });

        return promise;
    }

    /**
     * Sends the task as the "command" form field to the node's status endpoint; success means only
     * that the reply carries "data".
     */
    public Promise<ObjectResult<Boolean>> manageNodeState(String node, String task){
        Promise<ObjectResult<Boolean>> promise = new Promise<>(context);
        promise.run((resolver) -> {
            String path = "/api2/json/nodes/"+node+"/status";
            HashMap<String, String> params = new HashMap<>();
            params.put("command", task);
            String data = makePOSTRequest(path, params);
            if (data == null)
                throw new IOException("Connection error.");
            JSONObject obj = new JSONObject(data);
            if (obj.has("data")){
                resolver.resolve(new ObjectResult<>(true, Result.SUCCESS));
            }else{
                throw new Exception("Request failed. "+data);
            }
        });

        return promise;
    }

    /**
     * Lists a storage's content on one node and maps the "data" array straight to ContentFile
     * objects with Gson.
     */
    public Promise<ObjectResult<ContentFile[]>> getStorageContents(String node, String storage){
        Promise<ObjectResult<ContentFile[]>> promise = new Promise<>(context);
        promise.run((resolver) -> {
            String path = "/api2/json/nodes/"+node+"/storage/"+storage+"/content";
            String data = makeGETRequest(path);
            if (data == null)
                throw new IOException("Connection error.");
            Gson gson = new Gson();
            JSONObject obj = new JSONObject(data);
            if (obj.has("data")){
                JSONArray arr = obj.getJSONArray("data");
                ContentFile[] contentFiles = gson.fromJson(arr.toString(), ContentFile[].class);
                resolver.resolve(new ObjectResult<>(contentFiles, Result.SUCCESS));
            }else{
                throw new Exception("Request failed. "+data);
            }
        });

        return promise;
    }

    /**
     * Requests a VNC ticket with websocket=1 and returns the Gson-built VncInfo with websocketuri
     * filled in for the matching vncwebsocket endpoint.
     */
    public Promise<ObjectResult<VncInfo>> openVncConnection(String node, String type, String id){
        Promise<ObjectResult<VncInfo>> promise = new Promise<>(context);
        promise.run((resolver) -> {
            String path = "/api2/json/nodes/"+node+"/"+type+"/"+id+"/vncproxy";
            // A node has no guest path segment, so its console comes from vncshell and its
            // websocket from the node-level path set below.
            if (type.equals("node"))
                path = "/api2/json/nodes/"+node+"/vncshell";
            HashMap<String, String> params = new HashMap<>();
            params.put("websocket", "1");
            String data = makePOSTRequest(path, params);
            if (data == null)
                throw new IOException("Connection error.");
            Gson gson = new Gson();
            JSONObject obj = new JSONObject(data);
            if (obj.has("data")){
                JSONObject jsonObject = obj.getJSONObject("data");
                VncInfo vncInfo = gson.fromJson(jsonObject.toString(), VncInfo.class);
                vncInfo.websocketuri = server.getUrl().replace("http", "ws")+"/api2/json/nodes/"+node+"/"+type+"/"+id+"/vncwebsocket";
                if (type.equals("node"))
                    vncInfo.websocketuri = server.getUrl().replace("http", "ws")+"/api2/json/nodes/"+node+"/vncwebsocket";
                resolver.resolve(new ObjectResult<>(vncInfo, Result.SUCCESS));
            }else{
                throw new Exception("Request failed. "+data);
            }
        });

        return promise;
    }

    /**
     * Reads a guest's configuration as key/value ConfigItems and groups them with
     * ConfigItemGroupCollection.createCollection.
     */
    public Promise<ObjectResult<ConfigItemGroupCollection>> getVMConfig(String node, String type, String id){
        Promise<ObjectResult<ConfigItemGroupCollection>> promise = new Promise<>(context);
        promise.run((resolver) -> {
            // lxc guests read config; every other type reads pending, whose entries may carry a
            // pending value next to the current one.
            String path = "/api2/json/nodes/"+node+"/"+type+"/"+id+"/"+(type.equals("lxc")?"config":"pending");
            String data = makeGETRequest(path);
            if (data == null)
                throw new IOException("Connection error.");
            ArrayList<ConfigItem> items = new ArrayList<>();
            JSONObject obj = new JSONObject(data);
            JSONArray arr;
            // An object under "data" is rewritten into the array shape [{key, value}, ...] so one
            // loop handles both endpoints. There is no has("data") test here, so a reply without
            // "data" makes obj.get throw a JSONException.
            if (obj.get("data").getClass().equals(JSONObject.class)){
                arr = new JSONArray();
                JSONObject jsonObject = obj.getJSONObject("data");
                for(Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    String value = jsonObject.getString(key);
                    JSONObject configItem = new JSONObject();
                    configItem.put("key", key);
                    configItem.put("value", value);
                    arr.put(configItem);
                }
            }else{
                arr = obj.getJSONArray("data");
            }
            for(int i=0;i<arr.length();i++){
                JSONObject jsonObject = arr.getJSONObject(i);
                // Uses "value" when present and otherwise "pending", e.g.
                // {"key":"memory","pending":"2048"} yields value "2048" with the pending flag
                // true; the flag is set whenever a "pending" key exists.
                ConfigItem item = new ConfigItem(jsonObject.getString("key"),
                                jsonObject.getString((jsonObject.has("value")?"value":"pending")), jsonObject.has("pending"));
                items.add(item);
            }
            // Appends node, vmid and type as ordinary items so users of the collection can tell
            // which guest it describes.
            items.add(new ConfigItem("node", node, false));
            items.add(new ConfigItem("vmid", id, false));
            items.add(new ConfigItem("type", type, false));
            ConfigItemGroupCollection collection = ConfigItemGroupCollection.createCollection(items.toArray(new ConfigItem[0]));
            resolver.resolve(new ObjectResult<>(collection, Result.SUCCESS));
        });

        return promise;
    }

    /**
     * Loads one node's status into NodeStatus; a reply without "data" cancels the resolver with an
     * exception rather than throwing.
     */
    public Promise<ObjectResult<NodeStatus>> getNodeStatus(String node){
        Promise<ObjectResult<NodeStatus>> promise = new Promise<>(context);
        promise.run((resolver) -> {
            String path = "/api2/json/nodes/"+node+"/status";
            String data = makeGETRequest(path);
            if (data == null)
                throw new IOException("Connection error.");
            JSONObject obj = new JSONObject(data);
            if (obj.has("data")){
                Gson gson = new Gson();
                NodeStatus nodeInfo = gson.fromJson(obj.getJSONObject("data").toString(), NodeStatus.class);
                // Stamps the queried node name onto the result, overwriting any value Gson set for
                // that field.
                nodeInfo.node = node;
                resolver.resolve(new ObjectResult<>(nodeInfo, Result.SUCCESS));
            }else
                resolver.cancel(new Exception("Request fail"+data));
        });

        return promise;
    }

    /**
     * Lists a node's network interfaces; a reply without "data" cancels the resolver as in
     * getNodeStatus.
     */
    public Promise<ObjectResult<PveNetInterface[]>> getNodeInterfaces(String node){
        Promise<ObjectResult<PveNetInterface[]>> promise = new Promise<>(context);
        promise.run((resolver) -> {
            String path = "/api2/json/nodes/"+node+"/network";
            String data = makeGETRequest(path);
            if (data == null)
                throw new IOException("Connection error.");
            JSONObject obj = new JSONObject(data);
            if (obj.has("data")){
                Gson gson = new Gson();
                PveNetInterface[] pnis = gson.fromJson(obj.getJSONArray("data").toString(), PveNetInterface[].class);
                resolver.resolve(new ObjectResult<>(pnis, Result.SUCCESS));
            }else
                resolver.cancel(new Exception("Request fail"+data));
        });

        return promise;
    }

    /**
     * Posts the given map as form fields to the guest's config endpoint; a non-200 reply still
     * resolves, as false, because the error object built by makePOSTRequest has no "data".
     */
    public Promise<ObjectResult<Boolean>> saveVMConfig(String node, String type, String id, HashMap<String, String> config){
        Promise<ObjectResult<Boolean>> promise = new Promise<>(context);
        promise.run((resolver) -> {
            String path = "/api2/json/nodes/"+node+"/"+type+"/"+id+"/config";
            String data = makePOSTRequest(path, config);
            if (data == null)
                throw new IOException("Connection error.");
            JSONObject jsonObject = new JSONObject(data);
            // True only when "data" exists and its string form is non-empty, so {"data":"abc"}
            // gives true and {"data":""} gives false.
            resolver.resolve(new ObjectResult<Boolean>((jsonObject.has("data")&&jsonObject.getString("data").length()>0), Result.SUCCESS));
        });
        return promise;
    }

    /**
     * Sets the shared server so the GET has a URL to go to, then maps "data" to PveDomain objects;
     * a reply without "data" throws from getJSONArray.
     */
    public Promise<ObjectResult<PveDomain[]>> getDomains(DBHelper.Server server){
        this.server = server;
        Promise<ObjectResult<PveDomain[]>> promise = new Promise<>(context);
        promise.run((resolver) -> {
            String path = "/api2/json/access/domains";
            String data = makeGETRequest(path);
            if (data == null)
                throw new IOException("Connection error.");
            JSONObject jsonObject = new JSONObject(data);
            Gson gson = new Gson();
            PveDomain[] domains = gson.fromJson(jsonObject.getJSONArray("data").toString(), PveDomain[].class);
            resolver.resolve(new ObjectResult<>(domains, Result.SUCCESS));
        });
        return promise;
    }

    /**
     * Posts to the named snapshot's rollback path, which always uses qemu; the result is true only
     * when the reply has "data".
     */
    public Promise<ObjectResult<Boolean>> rollbackSnapshot(String node, String vmid, Snapshot snapshot){
        Promise<ObjectResult<Boolean>> promise = new Promise<>(context);
        promise.run((resolver) -> {
            String path = "/api2/json/nodes/"+node+"/qemu/"+vmid+"/snapshot/"+snapshot.name+"/rollback";
            String data = makePOSTRequest(path, new HashMap<>());
            if (data == null)
                throw new IOException("Connection error.");
            JSONObject jsonObject = new JSONObject(data);
            resolver.resolve(new ObjectResult<Boolean>(jsonObject.has("data"), Result.SUCCESS));
        });
        return promise;
    }

    /**
     * Deletes the named snapshot; makeDELETERequest returns null for any non-200 status, which
     * becomes the IOException below.
     */
    public Promise<ObjectResult<Boolean>> deleteSnapshot(String node, String vmid, Snapshot snapshot){
        Promise<ObjectResult<Boolean>> promise = new Promise<>(context);
        promise.run((resolver) -> {
            String path = "/api2/json/nodes/"+node+"/qemu/"+vmid+"/snapshot/"+snapshot.name;
            String data = makeDELETERequest(path);
            if (data == null)
                throw new IOException("Connection error.");
            JSONObject jsonObject = new JSONObject(data);
            resolver.resolve(new ObjectResult<Boolean>(jsonObject.has("data"), Result.SUCCESS));
        });
        return promise;
    }

    /**
     * Creates a snapshot from the Snapshot's name and description; vmstate is "1" when RAM is
     * included and "0" otherwise.
     */
    public Promise<ObjectResult<Boolean>> createSnapshot(String node, String vmid, Snapshot snapshot){
        Promise<ObjectResult<Boolean>> promise = new Promise<>(context);
        promise.run((resolver) -> {
            String path = "/api2/json/nodes/"+node+"/qemu/"+vmid+"/snapshot";
            HashMap<String, String> params = new HashMap<>();
            params.put("snapname", snapshot.name);
            params.put("description", snapshot.description);
            params.put("vmstate", snapshot.isRamIncluded()?"1":"0");
            String data = makePOSTRequest(path, params);
            if (data == null)
                throw new IOException("Connection error.");
            JSONObject jsonObject = new JSONObject(data);
            resolver.resolve(new ObjectResult<Boolean>(jsonObject.has("data"), Result.SUCCESS));
        });
        return promise;
    }

    /**
     * Lists a qemu guest's snapshots and maps the "data" array to Snapshot objects.
     */
    public Promise<ObjectResult<Snapshot[]>> getVMSnapshots(String node, String vmid){
        Promise<ObjectResult<Snapshot[]>> promise = new Promise<>(context);
        promise.run((resolver) -> {
            String path = "/api2/json/nodes/"+node+"/qemu/"+vmid+"/snapshot";
            String data = makeGETRequest(path);
            if (data == null)
                throw new IOException("Connection error.");
            Gson gson = new Gson();
            JSONObject obj = new JSONObject(data);
            if (obj.has("data")) {
                JSONArray arr = obj.getJSONArray("data");
                Snapshot[] snapshots = gson.fromJson(arr.toString(), Snapshot[].class);
                resolver.resolve(new ObjectResult<>(snapshots, Result.SUCCESS));
            }else{
                throw new Exception("Request failed. " + data);
            }
        });

        return promise;
    }

    /**
     * Sends a form-encoded POST with the stored cookie and token and returns the body for status
     * 200. Any other status returns a JSON string built here instead of null, so callers see the
     * failure only through the missing "data" key.
     */
    private String makePOSTRequest(String path, HashMap<String, String> data) throws Exception {
        URL url = new URL(server.getUrl()+path);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        // Certificate checks go through CustomX509TrustManager, which compares the server chain
        // with certificates stored in the app database.
        CustomX509TrustManager trustManager = new CustomX509TrustManager(context); // Init
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        urlConnection.setHostnameVerifier((s, s1)->true); // Define a Hostname Verifyer
        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory()); // Set Socket Factory
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
        // Before Login stores a ticket, string concatenation makes this "PVEAuthCookie=null".
        urlConnection.setRequestProperty("Cookie", "PVEAuthCookie="+ticket);
        urlConnection.setRequestProperty("CSRFPreventionToken", csrfToken);
        // The body has to be written and closed before getResponseCode, which sends the request
        // and reads the reply.
        OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
        out.write(urlEncodeUTF8(data));
        out.close();
        int responseCode = urlConnection.getResponseCode();
        if (responseCode==200)
            return streamToString(urlConnection.getInputStream());
        else {
            // Wraps the error body with the status, e.g. a 500 becomes
            // {"success":0,"code":500,"response":"<error text>"}.
            String reponse = streamToString(urlConnection.getErrorStream());
            JSONObject obj = new JSONObject();
            obj.put("success", 0);
            obj.put("code", responseCode);
            obj.put("response", reponse);
            return obj.toString();
        }
    }

    /**
     * Same connection setup as makePOSTRequest but without a body; returns null for any non-200
     * status, which callers turn into "Connection error.".
     */
    private String makeGETRequest(String path) throws Exception {
        URL url = new URL(server.getUrl()+path);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        CustomX509TrustManager trustManager = new CustomX509TrustManager(context); // Init
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        urlConnection.setHostnameVerifier((s, s1)->true); // Define a Hostname Verifyer
        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory()); // Set Socket Factory
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("Cookie", "PVEAuthCookie="+ticket);
        urlConnection.setRequestProperty("CSRFPreventionToken", csrfToken);
        if (urlConnection.getResponseCode()==200) {
            return streamToString(urlConnection.getInputStream());
        }
        return null;
    }

    /**
     * DELETE form of makeGETRequest; a non-200 status likewise yields null.
     */
    private String makeDELETERequest(String path) throws Exception {
        URL url = new URL(server.getUrl()+path);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        CustomX509TrustManager trustManager = new CustomX509TrustManager(context); // Init
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        urlConnection.setHostnameVerifier((s, s1)->true); // Define a Hostname Verifyer
        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory()); // Set Socket Factory
        urlConnection.setRequestMethod("DELETE");
        urlConnection.setRequestProperty("Cookie", "PVEAuthCookie="+ticket);
        urlConnection.setRequestProperty("CSRFPreventionToken", csrfToken);
        if (urlConnection.getResponseCode()==200) {
            return streamToString(urlConnection.getInputStream());
        }
        return null;
    }

    /**
     * Reads the stream line by line and adds a '\n' after each line, so "a\r\nb" comes back as
     * "a\nb\n"; a read error is logged and the text read so far is returned.
     */
    private String streamToString(InputStream in){
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            while ((line=reader.readLine())!=null){
                builder.append(line).append('\n');
            }
        }catch(Exception e){
            DebugUtils.e("Aprox - API Client", "Exception", e);
        }
        return builder.toString();
    }

    /**
     * Builds an application/x-www-form-urlencoded body by joining key=value pairs with '&'. Only
     * values are URL-encoded, e.g. {"description":"a b&c"} gives "description=a+b%26c", and pair
     * order follows HashMap iteration.
     */
    private String urlEncodeUTF8(Map<?,?> map) {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<?,?> entry : map.entrySet()) {
            if (data.length() > 0) {
                data.append("&");
            }
            data.append(String.format("%s=%s", entry.getKey().toString(), URLEncoder.encode(entry.getValue().toString())));
        }
        return data.toString();
    }
}
