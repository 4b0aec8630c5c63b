/*
 * Receives client-list updates from native code and forwards each array unchanged to the session
 * controller, reached through the activity that registerActivityCallbacks stores; the no-argument
 * constructor only registers with native code.
 */
package com.solrito.slingshot.nativecallbacks;

import com.solrito.slingshot.MainActivity;
import com.solrito.slingshot.R;
import com.solrito.slingshot.customviews.SSLobbyView;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ClientList implements IClientList {
    private MainActivity _a;
    private SlingShotController uc;

    @Override
    public void registerActivityCallbacks(MainActivity activity) {
        _a = activity;
        uc = SlingShotController.getInstance(_a.getBaseContext());
        // The lobby container must already be in the activity's layout, since the view found here
        // is cast and used without a check.
        SSLobbyView sslv = (SSLobbyView) _a.findViewById(R.id.UserLobbyContainer);
        sslv.setActivityReference(_a);
    }

    @Override
    public void didUpdateClientList(HashMap<String,Object>[] usersMain) {


        SSSessionController.getSessionControllerInstance(_a).clientListDidUpdate(usersMain);
    }

    public ClientList()
    {
        registerInstance(new WeakReference<>(this));

    }

    private native void registerInstance(WeakReference<ClientList> weakReference);
}
