package com.solrito.slingshot.network;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic NetworkList class which automates the creation and appending of 
 * list objects to a list container
 * 
 *
 * @param <T> The type of object that this list contains
 */
public class GenericNetworkList <T extends JSONParsable> implements MASIListener, Serializable
{
    /**
     * The delegate is transient, so it is null after deserialization. It must be set before load,
     * reset or any response arrives, because every path calls it without a null check.
     */
    private static final long serialVersionUID = -3826979120598767405L;

    public transient NetworkListListener<T> delegate;
    
    // string to search with, sent as arguments
    public String        searchString;
    // contextual information about the list object receipts
    protected int        initialOffset   = 0;
    /**
     * Sent as the limit. The next offset advances by the server's reported count, not by stepSize.
     */
    public int           stepSize   = 10;
    protected int        nextOffset = 0;
    /**
     * -1 means the list has never been fetched, and load() only runs while it is negative. 0 means
     * the server reported nothing more available.
     */
    protected int        availableCount = -1;
    protected long       originReference = 0;
    // internal list storage, will be of the type of class parse passed
    protected List<T>    list;
    // flag variable to prevent multiple requests to the same list
    protected boolean    loading    = false;
    // command path to call, relative to the command endpoint of the server
    public String        commandPath;
    // class to use when parsing 
    private Class<T>     classType;
    // which argument to use for finding id's of list containers
    public String    idPath;
    // optional arguments to send along with the request arguments
    public transient JSONObject    manualArguments;
    public transient JSONArray     manualArrayArgument;
    
    /**
     * @return a list of items fetched so far, may be empty if no attempts to load have been made
     */
    public List<T> items()
    {
        return list;
    }
    
    /**
     * Simple add object call so parsing classes don't need to figure out who the delegate wants the item injected into
     * @param object
     */
    public void addObject(T object)
    {
        list.add(object);
    }
    
    // perform the internal load operation
    private void _load()
    {
        // A second call while a request is in flight is ignored. Only receivedResponse clears the
        // flag, so if no response arrives the list stays in the loading state.
        if (loading) return;
        
        loading = true;
        
        delegate.networkListDidBeginLoading(this);
        
        // Normalized so the search argument is never null.
        if (searchString == null)
        {
            searchString = "";
        }
        
        // setup arguments
        JSONObject arguments = new JSONObject();
        try
        {
            if (manualArguments != null)
            {
                arguments.put("", manualArguments);
            }
            else if (manualArrayArgument != null)
            {
                arguments.put("", manualArrayArgument);
            }
            arguments.put("", searchString);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // build the offset query at append
        String getArgs = "?offset=" + nextOffset + "&limit=" + stepSize + "&origin=" + originReference;

        // Example: commandPath "/items", idPath "id/0", nextOffset 20, stepSize 10, origin 0 gives
        // "/items/id/0?offset=20&limit=10&origin=0". The reply comes back through receivedResponse
        // with context "load".
        MASInterface.runCommand(commandPath + "/" + idPath + getArgs, this, null, arguments, "load", "POST");
    }
    
    /**
     * Generic Constructor, pass in the command path for this object type, and a class to perform
     * parsing on for cells
     * 
     * The initial load call is never performed by the constructor
     * 
     * @param cmdPath
     * @param newClassType
     */
    public GenericNetworkList(String cmdPath, Class<T> newClassType)
    {
        list = new ArrayList<T>();
        
        commandPath = cmdPath;
        classType   = newClassType;
        
        idPath = "id/0";
        
        // don't rebind every time to an empty object, just make it null
        manualArguments = null;
    }
    
    /**
     * Public call to load, only performs a load operation if the list has not yet been
     * fetched
     */
    public void load()
    {
        // Fetches only the first page, or the first page after a reset. Later pages go through
        // loadMore.
        if (availableCount < 0) 
        {
            _load();
        }
    }
    
    /**
     * Clear all results
     */
    public void reset()
    {
        nextOffset     = 0;
        availableCount = -1;
        originReference = 0;
        // The loading flag is left as is. While an older request is in flight, the load() in
        // reload() is ignored. When that older page returns, it is dropped by the offset check
        // unless its offset was 0.
        list.clear();
        
        delegate.networkListDidReset(this);
    }
    
    /**
     * public interface to load more, only performs a load operation if one is not already in progress
     */
    public void loadMore()
    {
        // Does not check availableCount. Callers decide whether more items exist.
        _load();
    }
    
    /**
     * This method causes a reload of all information in the list, 
     * it should be used for Pull-to-Reload type actions 
     */
    public void reload()
    {
        // Reset must come first so availableCount is -1 again and load() goes ahead.
        reset();
        load();
    }
    
    public int count()
    {
        return list.size();
    }
    
    public boolean loading()
    {
        return loading;
    }
    
    /**
     * Similar to count, except a list with unloaded results will report it's size as one bigger
     */
    public int cellCount()
    {
        // Examples: 5 items with available > 0 gives 6, one extra cell for the next page. 0 items,
        // not loading and availableCount non-zero gives 0. 0 items while loading or with
        // availableCount 0 gives 1 placeholder cell.
        int cellCount = 0;
        
        if (list.size() > 0)
        {
            cellCount = list.size();
            
            if (availableCount > 0)
                cellCount = cellCount + 1;
        }
        else if (availableCount != 0 && !loading)
        {
            cellCount = 0;
        }
        else
        {
            cellCount = 1;
        }
        
        return cellCount;
    }
    
    public void receivedResponse(JSONObject response, String context, Exception exception) 
    {
        // Cleared before any outcome is handled, so loadMore can retry after a failure.
        loading = false;
        
        if (exception != null)
        {
            delegate.networkListDidFailWithError(this, exception);
        }
        else if (response == null)
        {
            delegate.networkListDidFailWithError(this, new Exception("Null Response"));
        }
        else
        {
            JSONObject returnObject = null;
            
            // since we make the same call everywhere, check for new tumor tunable naming scheme
            returnObject = response.optJSONObject("tunableList");
            if (returnObject == null)
                returnObject = response.optJSONObject("objectList");
            
            if (returnObject != null)
            {
                // we are running the new tumor tunable naming scheme
                response = returnObject;
                
                // clear the object out to prevent any accidental use
                returnObject = null;
            }
            
            // optInt and optLong give 0 for missing keys. A missing count therefore leaves
            // nextOffset unchanged.
            int count           = response.optInt("count");
            int available       = response.optInt("available");
            int offset          = response.optInt("offset");
            long origin         = response.optLong("origin");
            JSONArray objects   = null;
            
            // A page with an unexpected offset, such as a stale one after a reset, is dropped
            // without any delegate callback.
            if (nextOffset != offset)
            {
                // this is incorrect! drop it.
                return;
            }
            
            // since we make the same call everywhere, check for the new tumor tunable
            objects = response.optJSONArray("objects");
            if (objects == null)
            {
                objects = response.optJSONArray("tunables");
            }
            
            if (objects != null)
            { 
                List<T> newlyAddedItems = new ArrayList<T>();
                // deal with each object item we found, making sure to raise an error if we hit a non-object object
                for (int i = 0; i < objects.length(); i++)
                {
                    JSONObject object = objects.optJSONObject(i);
                    if (object == null)
                    {
                        // Items parsed earlier in this loop are already in the list. The offset is
                        // not advanced and the finish callback does not fire.
                        delegate.networkListDidFailWithError(this, new Exception("Non-Object Object"));
                        
                        return;
                    }
                    
                    T item = null;
                    
                    try
                    {
                        // T needs an accessible no-argument constructor. Otherwise item stays null
                        // when parseObject is called.
                        item = classType.newInstance();
                        
                    }
                    catch (Exception e) {}
                    
                    // The boolean result of parseObject is not checked. The item is added either
                    // way.
                    item.parseObject(object);

                    list.add(item);

                    newlyAddedItems.add(item);
                }
                
                // adjust any pagation parameters, fire refresh events...
                nextOffset += count;
                // Replaced on every page. A value of 0 removes the extra cell counted in
                // cellCount.
                availableCount = available;
                originReference = origin;
                
                delegate.networkListDidFinishLoadingItems(this, newlyAddedItems);
            }
            else
            {
                delegate.networkListDidFailWithError(this, new Exception("No objects object"));
            }
        }
    }
    
    /**
     * Returns -1 until the first page has been accepted.
     */
    public int getAvailable()
    {
        return availableCount;
    }
    
}
