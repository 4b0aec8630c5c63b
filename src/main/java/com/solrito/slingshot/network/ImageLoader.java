/*
 * Loads server images into ImageViews by bundle id, caching them in memory and as files in the app
 * cache directory. DisplayImage builds a request path from the id and the scaled size, shows a
 * bitmap already in memory at once, and otherwise queues a task and shows the default image. One
 * low-priority background thread takes tasks in order, reads the file or downloads it, and stores
 * the bitmap in memory. It then posts the bitmap to the UI thread only if the view is still tagged
 * with that request, so a reused view never shows an earlier request's image.
 */
package com.solrito.slingshot.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Stack;

public class ImageLoader {
    
    /**
     * In-memory cache keyed by the full request string; it keeps every bitmap loaded until
     * clearCache.
     */
    private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
    
    private File cacheDir;
    
    PhotosQueue photosQueue=new PhotosQueue();
    
    PhotosLoader photoLoaderThread=new PhotosLoader();
    
    /**
     * The loader thread is created here but only started by the first queuePhoto call.
     */
    public ImageLoader(Context context){
        //Make background thread low priority, to avoid affecting UI performance
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
        
        //Find the dir to save cached images
        cacheDir=context.getCacheDir();
        if(!cacheDir.exists())
            cacheDir.mkdirs();
    }
    
    public void DisplayImage(String bundlePath, long bundleID, Activity activity, ImageView imageView, Drawable defaultImage, int width, int height)
    {
        // Pending tasks for this view are removed first, so only the request made now can be
        // queued for it.
        photosQueue.Clean(imageView);

        // An id of 0 means there is no image: only the default is shown and nothing is queued.
        if (bundleID == 0)
        {
            if (defaultImage != null)
                imageView.setImageDrawable(defaultImage);

            return;
        }

        // Use current display scale to help get an appropriate bundle image
        float scale = activity.getResources().getDisplayMetrics().density;
        // Sizes arrive in density-independent units; for example width 50 at density 2.0 becomes
        // 100 pixels.
        width  = (int) (width * scale);
        height = (int) (height * scale);

        String request;

        // With width 50, height 50 and density 2.0 the request is "path/id/7?sizeStr=100x100";
        // with height 0 it is "path/id/7?sizeStr=100&square=1", asking for a square image.
        if (height != 0)
            request = String.format("%s/id/%d?sizeStr=%dx%d", bundlePath, bundleID, width, height);
        else
            request = String.format("%s/id/%d?sizeStr=%d&square=1", bundlePath, bundleID, width);

        if (cache.containsKey(request))
            imageView.setImageBitmap(cache.get(request));
        else
        {
            // The default image is set after queueing, so it stays visible until the UI thread
            // receives the loaded bitmap.
            queuePhoto(request, activity, imageView, defaultImage);

            if(defaultImage!=null)
                imageView.setImageDrawable(defaultImage);
        }
    }
    
    private void queuePhoto(String url, Activity activity, ImageView imageView, Drawable defaultImage)
    {
        //Tag the view with its latest request so stale results are not displayed
        imageView.setTag(url);
        PhotoToLoad p=new PhotoToLoad(url, imageView, defaultImage);
        // Adding and notifying under the queue's lock wakes the loader thread if it is waiting in
        // run.
        synchronized(photosQueue.photosToLoad){
            photosQueue.photosToLoad.add(p);
            photosQueue.photosToLoad.notifyAll();
        }
        
        //start thread if it's not started yet
        if(photoLoaderThread.getState() == Thread.State.NEW){
            photoLoaderThread.start();
        }
    }
    
    private Bitmap getBitmap(String url) 
    {
        // The file name is the decimal hash of the request path, and may be negative.
        String  filename = String.valueOf(url.hashCode());
        // The server URL comes from MASInterface, so its result depends on that singleton's
        // current host and command path.
        String  realURL  = MASInterface.urlWithPath(url, null);

        File    f        = new File(cacheDir, filename);
        
        // is the file cached locally?
        Bitmap  b        = decodeFile(f);
        
        // A decodable cached file avoids the network entirely.
        if(b!=null)
            return b;

        //from web
        try {
            Bitmap bitmap=null;
            InputStream is=new URL(realURL).openStream();

            // The download is streamed straight into the cache file in 1 KB chunks and then
            // decoded from that file, so a successful download also fills the file cache.
            OutputStream os=new FileOutputStream(f);
            try{
                byte[] bytes = new byte[1024];
                int count;
                while ((count = is.read(bytes, 0, bytes.length)) != -1) {
                    os.write(bytes, 0, count);
                 }
            }catch (Exception ex){
            }
            os.close();
            is.close();
            bitmap = decodeFile(f);
            return bitmap;
        } catch (Exception ex){
           ex.printStackTrace();
           return null;
        }
    }

    //decodes image from a file
    private Bitmap decodeFile(File f){
        // Returns null both when the file is missing (FileNotFoundException is an IOException) and
        // when BitmapFactory cannot decode its contents.
        try (FileInputStream in = new FileInputStream(f)) {
            Bitmap b = BitmapFactory.decodeStream(in, null, null);
            return b;
        } catch (IOException e) {}
        return null;
    }

    //Task for the queue
    private class PhotoToLoad
    {
        /**
         * The request string, used as the memory cache key and compared with the view's tag before
         * display.
         */
        public String url;
        public ImageView imageView;
        public Drawable defaultImage;

        public PhotoToLoad(String u, ImageView i, Drawable d){
            url=u;
            imageView=i;
            defaultImage=d;
        }
    }
    
    class PhotosQueue
    {
        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();
        
        //removes all instances of this ImageView
        public void Clean(ImageView image)
        {
            // The index only advances when nothing was removed, because removal shifts the later
            // entries left. The loader thread removes entries under the same lock.
            synchronized(photosToLoad)
            {
            for (int j=0 ; j < photosToLoad.size();)
            {
                if (photosToLoad.get(j).imageView == image)
                { 
                    photosToLoad.remove(j);
                }
                else 
                {
                    ++j;
                }
            }
            }
        }
    }
    
    /**
     * Tasks are taken from index 0 although the queue is a Stack, so the oldest request is served
     * first.
     */
    class PhotosLoader extends Thread
    {
        public void run()
        {
            try
            {
                while (true)
                {
                    //thread waits until there are images in the
                    //queue to be retrieved
                    if (photosQueue.photosToLoad.size() == 0)
                    {
                        synchronized(photosQueue.photosToLoad)
                        {
                            photosQueue.photosToLoad.wait();
                        }
                    }

                    if (photosQueue.photosToLoad.size() != 0)
                    {
                        PhotoToLoad photoToLoad;
                        synchronized(photosQueue.photosToLoad)
                        {
                            photoToLoad=photosQueue.photosToLoad.firstElement();
                            photosQueue.photosToLoad.remove(0);
                        }
                        
                        Bitmap bmp = getBitmap(photoToLoad.url);
                        
                        // A failed load is not cached, so a later display tries again.
                        if (bmp != null)
                            cache.put(photoToLoad.url, bmp);
                        
                        // The bitmap is cached even when the view has since been tagged with a
                        // newer request; only display is skipped.
                        if (((String)photoToLoad.imageView.getTag()).equals(photoToLoad.url))
                        {
                            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView, photoToLoad.defaultImage);
                            // Requires that the view was created with an Activity context, since
                            // the cast is unchecked.
                            Activity a = (Activity) photoToLoad.imageView.getContext();
                            a.runOnUiThread(bd);
                        }
                    }
                    
                    // Thread.interrupted clears the flag; an interrupt during wait instead ends
                    // the loop through InterruptedException.
                    if (Thread.interrupted())
                    {
                        break;
                    }
                }
            }
            catch (InterruptedException e) {}
        }
    }
    
    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView imageView;
        Drawable defaultImage;
    
        public BitmapDisplayer(Bitmap b, ImageView i, Drawable d)
        {
            bitmap = b;
            imageView = i;
            defaultImage = d;
        }
    
        public void run()
        {
            if (bitmap != null)
            {
                imageView.setImageBitmap(bitmap);
            }
            else
            {
                // When loading failed, the default image is shown, and a null default clears the
                // view.
                imageView.setImageDrawable(defaultImage);
            }
        }
    }
      
    public void stopThread()
    {
        photoLoaderThread.interrupt();
    }
      
    //clears cache
    public void clearCache() 
    {
        // Deletes every file in the app's cache directory, not only files written here.
        cache.clear();
        File[] files=cacheDir.listFiles();
        for(File f:files)
            f.delete();
    }

}
