/*
 * Keeps one Volley request queue for the whole process. The queue is built from the first context
 * passed to getInstance, and later contexts are ignored. getInstance is synchronized, so
 * concurrent first calls still produce a single instance.
 */
package hu.welbetix.legendrally.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestQueueManager {

    private static RequestQueueManager uniqueInstance = null;
    private RequestQueue mRequestQueue;
    private Context mContext;

    private RequestQueueManager(Context context){
        mContext = context;
        // Creates the queue eagerly, so getRequestQueue later only returns it.
        mRequestQueue = getRequestQueue();
    }

    public static synchronized RequestQueueManager getInstance(Context context){
        if(uniqueInstance == null){
            uniqueInstance = new RequestQueueManager(context);
        }
        return uniqueInstance;
    }

    public RequestQueue getRequestQueue(){
        if(mRequestQueue == null){
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }
}
