/*
 * Sends request strings by appending them to a base URL and issuing an HTTP GET whose body is read
 * and discarded. sendRequest tries a request once and queues it in the shared GIStatRequestStorage
 * unless the response is 200. start launches a low-priority thread that drains the queue from the
 * head and removes each request once it gets a 200. The drain ends when the queue is empty, when
 * stop clears workingFlag, or after four failed attempts.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.log.CustomLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GIStatRequestSender
{
    static final String TAG = GIStatRequestSender.class.getSimpleName();

    /**
     * Failed sends in the current drain run. start resets it to 0.
     */
    int attemptsCount = 0;
    String enterPointURL = null;
    Thread sendThread = null;
    boolean workingFlag = false;
    GIStatRequestStorage requestStorege = null;
    
    public GIStatRequestSender(String _enterPointURL, GIStatRequestStorage _requestStorege) 
    {
	requestStorege = _requestStorege;
	enterPointURL = _enterPointURL;

	if ((requestStorege != null) && (enterPointURL != null))
	    CustomLog.d(TAG, "create request sender for " + enterPointURL + 
		    "(currently " + this.requestStorege.size() + 
		    " elements in request query");
    }

    public boolean start() 
    {
		// Returns false without starting a thread if the queue is empty or a drain is already
		// running.
		if ((requestStorege != null) && (enterPointURL != null) && (requestStorege.size() > 0) && (!workingFlag)) 
		{
		    attemptsCount = 0;
		    workingFlag = true;
		    sendThread = new Thread(new Runnable() 
		    {
				@Override
				public void run() 
				{
			   	    // Successes do not reset attemptsCount, so four failures anywhere in the run
			   	    // end it. A failed head request stays queued and is retried on the next pass.
			   	    while (workingFlag && (requestStorege.size() > 0) && (attemptsCount <= 3)) {
							if (!sendFirstRequest()) 
							{
							    CustomLog.d(TAG, "Unsuccess send request, attempt number " + attemptsCount + " from 3");
							    attemptsCount++;
							}
			    		}
			   	    workingFlag = false;
				}
		    });
	
		    sendThread.setPriority(Thread.MIN_PRIORITY);
		    sendThread.start();
		    CustomLog.d(TAG, "start thread for send request (currently " + 
			    this.requestStorege.size() + " elements in request query");
		    return true;
		} else {
	   	    return false;
		}
    }

    public void stop() 
    {
	// Only signals the loop to stop. A send already in progress still completes, and the thread is
	// not joined.
	if (sendThread != null)
	    workingFlag = false;
	CustomLog.d(TAG, "try stop sending thread (currently " + this.requestStorege.size() + " elements in request query");
    }

    protected void sendRequest(final String pRequest) 
    {
	sendRequest(pRequest, true);
    }
    
    protected void sendRequest(final String pRequest, boolean inBackground) 
    {
		Runnable r = new Runnable() 
		{
		    @Override
		    public void run() 
		    {
				int rspCode = -1;
				HttpURLConnection urlConnection = null;
				try 
				{
				    // Built requests begin with '?', so each one is appended to the base URL as
				    // its query.
				    URL url = new URL(enterPointURL + pRequest);
				    urlConnection = (HttpURLConnection) url.openConnection();
				    // The body is read to the end and discarded. Only the status code decides the
				    // outcome.
				    InputStream is = urlConnection.getInputStream();
				    while (is.read() >= 0) {
				    }
				    rspCode = urlConnection.getResponseCode();
				    if (is != null)
				    	is.close();
				} catch (IOException e) {
				    CustomLog.d(TAG, "something happend :( " + e.getMessage());
					e.printStackTrace();
		    	} finally {
				    if (urlConnection != null)
				    	urlConnection.disconnect();

				    CustomLog.d(TAG, "request response code is " + rspCode);
				    if (rspCode == HttpURLConnection.HTTP_OK) 
				    {
				    	CustomLog.d(TAG, "request send successfully");
				    	// Returning from finally on a 200 skips the enqueue below. A non-200 code
				    	// or an I/O error falls through to it.
				    	return;
		    		}
				}
		
			    	// here if not send request
			    	CustomLog.d(TAG, "request added to storage");
			    	// The storage ignores a string it has already accepted and evicts the oldest
			    	// request when full.
			    	requestStorege.add(pRequest);
				}
		};
		
		// The one-argument overload passes true, so its callers never wait on the network.
		if (inBackground){
		    Thread t = new Thread(r);
		    t.setPriority(Thread.MIN_PRIORITY);
		    t.start();
		}
		else
		{
		    r.run();
		}
    }

    /**
     * Sends the head of the queue without removing it. The request is removed only on a 200, so
     * after a failure it stays first for the next attempt. element throws if the queue is empty.
     */
    private boolean sendFirstRequest()
    {
	String pRequest = requestStorege.element();
	
	CustomLog.d(TAG, "request URL is " + pRequest);
	CustomLog.d(TAG, "currently " + requestStorege.size() + " elements in request query");
	CustomLog.d(TAG, "start send request....");
	
	HttpURLConnection urlConnection = null;
	int rspCode = -1;
	
	try 
	{
	    URL url = new URL( enterPointURL + pRequest);
	    urlConnection = (HttpURLConnection) url.openConnection();
	    InputStream is = urlConnection.getInputStream();

	    while (is.read() >= 0) {
	    }

	    rspCode = urlConnection.getResponseCode();
	    if (is != null)
		is.close();
	} catch (IOException e) {
	    CustomLog.d(TAG, "something happend :( " + e.getMessage());
	    e.printStackTrace();
	    return false;
	} finally {
	    if (urlConnection != null)
		urlConnection.disconnect();

	    CustomLog.d(TAG, "request response code is " + rspCode);
	    if (rspCode == HttpURLConnection.HTTP_OK) {
		CustomLog.d(TAG, "request send successfully and remove from request storage");
		requestStorege.remove(pRequest);
		return true;
	    }
	}
	return false;
    }

}
