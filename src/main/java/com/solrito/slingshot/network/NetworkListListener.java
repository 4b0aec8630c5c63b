package com.solrito.slingshot.network;

import java.util.List;

/**
 * A page with a mismatched offset is dropped silently. networkListDidBeginLoading is therefore not
 * always followed by a finish or fail call, and reset() inside reload() fires networkListDidReset
 * before the new load begins.
 */
public interface NetworkListListener <T extends JSONParsable> 
{
    /**
     * Called on the user defined delegate as soon as the list object is about to contact
     * the network stack
     * @param networkList
     */
    public void networkListDidBeginLoading(GenericNetworkList<T> networkList);
    
    /**
     * Called on the user defined delegate when a new set of objects have been successfully added to the list.
     * This event fires ONLY for the last stack load of objects
     * @param networkList
     * @param newItems
     */
    public void networkListDidFinishLoadingItems(GenericNetworkList<T> networkList, List<T> newItems);
    
    /**
     * Called on the user defined delegate if an exception is raised during processing of network objects
     * The existing list remains in a valid state 
     * @param networkList
     * @param exception
     */
    public void networkListDidFailWithError(GenericNetworkList<T> networkList, Exception exception);
    
    /**
     * Called on the user defined delegate when the network list has been reset
     * This call happens after the reset has taken place
     * @param networkList
     */
    public void networkListDidReset(GenericNetworkList<T> networkList);
}
