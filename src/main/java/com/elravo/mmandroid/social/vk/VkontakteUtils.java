/*
 * Helpers for the VK connector: the permission value for login, and a multipart upload of image
 * bytes whose JSON reply is parsed into an object. Failures are logged and returned as null rather
 * than thrown, so callers must check for null.
 */
package com.elravo.mmandroid.social.vk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VkontakteUtils
{
    public static String getPermission()
    {
        // Each term is a distinct power of two, so the sum is a bitmask: 2+4+1024+8192+524288 =
        // 533510, returned as the decimal string "533510".
        int settings = 2 + 4 + 1024 + 8192 + 524288;
        return Integer.toString(settings);
    }

    /*
     * Sends the image bytes in a multipart post request and
     * returns the json response with params: "server", "photo", "hash"
     */
    public static JSONObject postImageRequest(String url, byte[] bytes)
    {
        // Creates a new client for each upload, so no connection state is kept between calls.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        try
        {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            // The part is named "photo" with the file name "photo.jpg", whatever format the bytes
            // are in.
            entity.addPart("photo", new ByteArrayBody(bytes, "photo.jpg"));
            httppost.setEntity(entity);
            HttpResponse response = httpclient.execute(httppost);
            if (response != null)
            {
                // May still return null if the body cannot be parsed.
                return parseResponseToString(response);
            }
        }
        catch (ClientProtocolException e)
        {
            Log.e("VkontakteUtils|postImageRequest", "Protocol error posting image. " + e.toString());
        }
        catch (IOException e)
        {
            Log.e("VkontakteUtils|postImageRequest", "IO error posting image. " + e.toString());
        }
        return null;
    }

    /**
     * Reads only the first line of the body, so the reply must be JSON on a single line. Any
     * exception while reading or parsing yields null. The stream is closed in finally, and errors
     * on close are ignored.
     */
    public static JSONObject parseResponseToString(HttpResponse response)
    {
        JSONObject jsonObject = null;
        InputStream instream = null;
        try
        {
            instream = response.getEntity().getContent();
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(instream));
            String line;
            line = streamReader.readLine();
            JSONTokener tokener = new JSONTokener(line);
            jsonObject = new JSONObject(tokener);
        }
        catch (Exception error)
        {
            Log.e("VkontakteUtils|parseResponseToString", "Error parsing response request to String. "
                    + error.toString());
        }
        finally
        {
            if (instream != null)
            {
                try
                {
                    instream.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return jsonObject;
    }
}
