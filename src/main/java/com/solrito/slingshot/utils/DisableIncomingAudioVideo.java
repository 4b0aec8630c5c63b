package com.solrito.slingshot.utils;

/**
 * Pass streams you wish to not receive to the instance of this class.
 */
public class DisableIncomingAudioVideo {

	//------------------------------------------------------------------
    //Native Methods
	//------------------------------------------------------------------    
    private native void disableStreams (int videoDisable, 
    		int shareDisable, int audioDisable, int audioMute);
	
	//------------------------------------------------------------------
	//Public Methods
	//------------------------------------------------------------------
	/**
	 * 
	 * @param videoDisable set this to a 1 to disable video
	 * @param shareDisable set this to a 1 to disable shared desktop
	 * @param audioDisable set this to a 1 to disable audio
	 * @param audioMute set this to a 1 to mute your own audio
	 */
    public void disableIncomingStream(int videoDisable, 
    		int shareDisable, int audioDisable, int audioMute){
        
    	// The flags go to native code unchanged, and nothing here checks their range, so values
    	// other than 0 or 1 reach the native side as given.
    	disableStreams(videoDisable, shareDisable, audioDisable, audioMute);

    }
    
}
