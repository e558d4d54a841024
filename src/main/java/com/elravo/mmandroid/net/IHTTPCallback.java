/*
 * Callback passed to HTTP requests, which hand it their result as a string-keyed map.
 */
package com.elravo.mmandroid.net;

import java.util.HashMap;

public interface IHTTPCallback {
    public void httpCallback(HashMap<String, Object> form);
}
