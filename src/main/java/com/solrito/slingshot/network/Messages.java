/*
 * Looks up localized strings by key from the package's messages resource bundle.
 */
package com.solrito.slingshot.network;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
    private static final String BUNDLE_NAME = "com.solrito.slingshot.network.messages"; //$NON-NLS-1$

    /**
     * Loaded at class initialization; a missing bundle fails the first use of this class.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages()
    {
    }

    public static String getString(String key)
    {
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e)
        {
            // A missing key yields the key wrapped in exclamation marks, for example "title"
            // becomes "!title!", instead of throwing.
            return '!' + key + '!';
        }
    }
}
