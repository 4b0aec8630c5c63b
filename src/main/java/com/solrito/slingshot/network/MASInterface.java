/*
 * Process-wide singleton that sends commands to the server over HTTPS and posts session
 * statistics. It is created once through initializeInterfaceWithContext, which reads the server
 * host from app resources; the static helpers call getInterface and need that to have happened
 * first. Each command becomes a NetworkRunnable carrying the shared HTTP client, listener,
 * arguments and context tag, and is queued on the network ThreadQueue or run inline. The request
 * URL is derived from the command path stored in restCommandPath, so that field must be set before
 * the URL is built, and the same state feeds urlWithPath for other callers.
 */
package com.solrito.slingshot.network;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.solrito.slingshot.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MASInterface implements NetworkRunnableHandler
{
    private static final boolean MASI_RESTFUL_COMMAND_MODE = true;
    
    /**
     * Host name only; baseURL adds the https scheme, and each URL build overwrites baseURL with
     * the latest command path appended.
     */
    public static String masi_url = "";
    public static String baseURL;

    private static MASInterface globalMASI = null;
    
    public  ThreadQueue     networkThread = null;
    private ThreadQueue     statsThread   = null;
    public  String          deviceId;
    /**
     * Bound to the Looper of the thread that creates the singleton, so initialization must happen
     * on a thread with a Looper, such as the main thread.
     */
    private Handler         handler       = new Handler();
    private Context         currentContext;
    private String          apiAuthToken;
    private DefaultHttpClient httpClient;
    private JSONObject      jsonCmdReq;
    /**
     * Local time zone offset in hours at construction; for an offset of 19,800,000 ms this is
     * 19800000 / 1000 / 3600 = 5.5.
     */
    private float           tzoffset;
    private boolean         useRestfulCommandMode;
    private String          commandURL;
    private String          restCommandPath;
    private long            startTime;
    
    /**
     * Private so that instances only come from initializeInterfaceWithContext.
     */
    private MASInterface(Context context)
    {
        currentContext       = context;
        useRestfulCommandMode = MASI_RESTFUL_COMMAND_MODE;
        startTime            = (new Date()).getTime();
        networkThread        = new ThreadQueue("networkThread");
        
        httpClient           = new DefaultHttpClient();

        Calendar cal         = Calendar.getInstance();
        TimeZone tz          = cal.getTimeZone();

        this.tzoffset = (float) (tz.getOffset((new Date()).getTime()) / 1000.0 / 3600.0);
        
        // Set this somewhere else!
        this.SetMASIUrl(currentContext.getResources().getString(R.string.server_production_url));        
    }

    public void SetMASIUrl(String url) 
    {
    	MASInterface.masi_url = url;
    	MASInterface.baseURL  = String.format("https://%s", masi_url);
    }
    
    /**
     * Builds a JSON object with the command under "CMD" and the arguments, in their given order,
     * under "ARGS".
     */
    @SuppressWarnings("unused")
    private final String jsonCommandStringForCommand(String command, Object... arguments)
    {
        List<Object> argumentlist = new ArrayList<Object>();
        JSONObject   map          = new JSONObject();
        
        for(Object temp : arguments)
        {
               argumentlist.add(temp);
        }
        
        try
        {
               map.put("CMD", command);               
               map.put("ARGS", argumentlist);
        }
        catch (JSONException e) {}
        
        return map.toString();
    }

    public void runnableReceivedResponse(NetworkRunnable runnable, Object response, String context)
    {
        // The flag is set before the runnable is posted, so when it runs again on the handler's
        // thread it sees the load as finished.
        runnable.isLoaded = true;

        handler.post(runnable);
    }
    
    public void _runCommand(String command, MASIListener whoToTell, JSONObject getArgs, JSONObject arguments, String context, String httpMethod, ThreadQueue queue, boolean isBinary)
    {
        NetworkRunnable netRequest;
        
        // Stored before the URL is built because _urlWithPath reads this field; the command itself
        // reaches the request only this way.
        restCommandPath = command;
        
        netRequest = new NetworkRunnable();
        
        netRequest.handler    = this;
        netRequest.httpMethod = httpMethod;
        netRequest.listener   = whoToTell;
        // An empty path means the request URL is just the host plus the command path.
        netRequest.command    = _urlWithPath("", null);
        netRequest.arguments  = arguments;
        netRequest.getArgs    = getArgs;
        netRequest.context    = context;
        netRequest.httpClient = httpClient;
        netRequest.isBinary   = isBinary;
        netRequest.masiContext = currentContext;
        
        // With no queue the request runs synchronously on the caller's thread.
        if (queue != null)
            queue.post(netRequest);
        else
            netRequest.run();

    }
    
    static public MASInterface initializeInterfaceWithContext(Context ctx)
    {
        // Only the first context is kept; later calls return the existing instance unchanged.
        if(globalMASI == null)
            globalMASI = new MASInterface(ctx);
        
        return globalMASI;
    }
    
    static public MASInterface getInterface()
    {
        return globalMASI;
    }
    
    static public void runCommand(String command, MASIListener whoToTell, JSONObject getArgs, JSONObject arguments, String context, String httpMethod)
    {
        MASInterface mi = getInterface();
        // Fails with a NullPointerException if initializeInterfaceWithContext has not been called.
        ThreadQueue tq  = mi.networkThread;
        
        mi._runCommand(command, whoToTell, getArgs, arguments, context, httpMethod, tq, false);
    }
    
    static public void runBinaryCommand(String command, MASIListener whoToTell, JSONObject getArgs, JSONObject arguments, String context, String httpMethod)
    {
        MASInterface mi = MASInterface.getInterface();
        
        // Same as runCommand but flagged binary, for listeners that read the response as a stream.
        mi._runCommand(command, whoToTell, getArgs, arguments, context, httpMethod, mi.networkThread, true);
    }
    
    public String _urlWithPath(String url, String webGet)
    {
        baseURL = String.format("https://%s%s", masi_url, restCommandPath);

        String commandURL;

        // The query already in the command path is moved after url, so url is inserted into the
        // path before the query rather than after it.
        if (baseURL.contains("?"))
        {
            String preString  = baseURL.substring(0, baseURL.indexOf("?"));
            String postString = baseURL.substring(baseURL.indexOf("?") + 1);
            
            // we have to paste these together
            if (webGet != null)
            {
                postString = postString + "&" + webGet;
            }
            
            if (url.contains("?"))
            {
                url = url + "&" + postString;
            }
            else
            {
                url = url + "?" + postString;
            }
            
            commandURL = preString + url;
        }
        else
        {
            // Without a query in the command path, webGet becomes the query of url.
            if (webGet != null)
                url = url + "?" + webGet;
                
            commandURL = baseURL + url;
        }

        return commandURL;
    }

    public static String urlWithPath(String url, String webGet)
    {
        return getInterface()._urlWithPath(url, webGet);
    }

    public List<Cookie> _getCookies() 
    {
    	// Cookies come from the one client shared by every request, so they include those set by
    	// earlier command responses.
    	return this.httpClient.getCookieStore().getCookies();
    }

    public static List<Cookie> getCookies() {
    	  return MASInterface.getInterface()._getCookies();
    	}    
    
    /**
     * Created lazily, at most once per instance.
     */
    private void ensureStatsThread()
    {
        // dispatch off the main thread because of network delays and such
        if (this.statsThread == null)
        {
            this.statsThread = new ThreadQueue("statsThread");        
        }
    }
    
    public void _postEvent(Context context, String eventName, String eventParams)
    {
        ensureStatsThread();
    }

    private JSONObject buildSessionData(Context context, boolean isEnd)
    {
        // create all the json objects
        JSONObject    session     = new JSONObject();

        try
        {
            // Times are sent in seconds; for example an elapsed 90,500 ms becomes a duration of
            // 90.5.
            session.put("startTs",              startTime / 1000.0);
            if (isEnd)
                session.put("duration",         ((new Date().getTime()) - startTime) / 1000.0);
            session.put("model",                android.os.Build.MODEL);
            session.put("manfacturer",          android.os.Build.MANUFACTURER);
            session.put("sdk",                  android.os.Build.VERSION.SDK_INT);
            session.put("manfacturer-version",  android.os.Build.VERSION.RELEASE);
            session.put("brand",                android.os.Build.BRAND);
            session.put("device",               android.os.Build.DEVICE);
            session.put("product",              android.os.Build.PRODUCT);
            
        }
        catch (JSONException e) { }
        
        return session;
    }
    
    public void _postSession(Context context, boolean isEnd)
    {
        ensureStatsThread();

        // A new session restarts the timer, so an end post measures from the latest start.
        if (!isEnd)
            startTime = (new Date()).getTime();

        JSONObject sessionData = buildSessionData(context, isEnd);
        
        JSONObject arguments = new JSONObject();
        
        try
        {
            // The session data is sent wrapped under the "DroidStats" key.
            arguments.put("DroidStats", sessionData);
        }
        catch (JSONException e) {}
        
        // run the command on the network thread, the end-of-session post too
        _runCommand("post_AndroidSession", new MASIListener() {
                // The response and any error are ignored; the session post is fire-and-forget.
                public void receivedResponse(JSONObject response, String context, Exception exception) {
                    
                }
            }, null, arguments, "DroidStats", "POST", networkThread, false);
    }

    public static void postEvent(Context ctx, String eventName, String eventParams)
    {
        getInterface()._postEvent(ctx, eventName, eventParams);
    }
    
    public static void startSession(Context context)
    {
        getInterface()._postSession(context, false);
    }

    public static void endSession(Context context)
    {
        // On Android unfortunately one cannot guarentee this will be fired on an application crash or close down
        getInterface()._postSession(context, true);
    }    
}
