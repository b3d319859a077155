/*
 * Makes small JPEG thumbnails of image files in a cache directory on one background thread, then
 * shows each thumbnail in the ImageView that asked for it. queueImage drops earlier requests for
 * the same view, pushes the new request onto a shared stack and starts the worker the first time;
 * the stack is LIFO, so the newest request is served first. The worker waits on the stack's
 * monitor, pops a request and writes the thumbnail. If the view's tag still names that cache file,
 * it decodes the file and posts a BitmapDisplayer to the UI thread; stopThread interrupts the
 * worker to end its loop.
 */
package com.garnoria.absolute.system;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.Stack;

public class system_file_browser_image_loader {

	
	/**
	 * Target bound in pixels for the longer side; decodeFile picks a power-of-two sample size that
	 * brings the image near it.
	 */
	static final int  IMAGE_MAX_SIZE = 128;

    CacheBitmapsQueue cacheBitmapsQueue = new CacheBitmapsQueue();
    CacheBitmaps cacheBitmapsThread = new CacheBitmaps();
    ListView lvItems;
    
    public system_file_browser_image_loader(ListView _lvItems) {
    	lvItems = _lvItems;
        
        // Runs just below normal priority so thumbnail work yields to the UI thread.
        cacheBitmapsThread.setPriority(Thread.NORM_PRIORITY - 1);
    }

    public void stopThread() {
        // An interrupt during wait throws InterruptedException and ends run; otherwise the flag is
        // seen at the end of the current loop pass.
        cacheBitmapsThread.interrupt();
    }
	
	public Bitmap decodeFile(File f) {
		Bitmap bmpOut = null;
		try {
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only width and height into o without allocating pixels; that
			// stream is then spent, so a second one is opened for the real decode.
			o.inJustDecodeBounds = true;
			FileInputStream fisBounds = new FileInputStream(f);
			BitmapFactory.decodeStream(fisBounds,null,o);
			fisBounds.close();
			
			int scale = 1;
			// Scale is 2 raised to the rounded log base 2 of longer side over 128. For a 1000 px
			// side: 128/1000 = 0.128, log ratio ≈ 2.97, rounds to 3, scale 8, about 125 px. For
			// 300 px: ratio ≈ 1.23, rounds to 1, scale 2, giving 150 px, so the result may stay
			// above 128. Images within 128 keep scale 1.
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE)
				scale = (int)Math.pow(2, (int)Math.round(Math.log(IMAGE_MAX_SIZE / (double)Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			
			//Decode with inSampleSize
			BitmapFactory.Options o_temp = new BitmapFactory.Options();
			o_temp.inSampleSize = scale;
			FileInputStream fisImage = new FileInputStream(f);
			bmpOut = BitmapFactory.decodeStream(fisImage,null,o_temp);
			fisImage.close();
		} catch (IOException e) {
			Log.e("absolute_system_zipfile_editor_decode", e.toString());
		}
		return bmpOut;
	}
	
	/**
	 * Writes the decoded thumbnail as JPEG at quality 50 to sFileName inside _fileCacheDir,
	 * replacing any file of that name; if decodeFile gives null, compress throws and the exception
	 * is logged here like any I/O error.
	 */
	public void cacheBitmap(File fIn, String sFileName, File _fileCacheDir) {
		try {
			Bitmap bitmapSource = decodeFile(fIn);
			File fOut = new File(_fileCacheDir,sFileName);
			FileOutputStream out = new FileOutputStream(fOut);
			bitmapSource.compress(Bitmap.CompressFormat.JPEG, 50, out);
			out.close();
		}catch(Exception e){
			Log.e("absolute_system_zipfile_editor_cache_bitmap", e.toString());
		}
	}
	
    public void queueImage(File _fileIn, String _cacheFileName, File _fileCacheDir, ImageView _imageView) {
    	// Earlier pending requests for this view are dropped, since the view now wants a different
    	// file.
    	cacheBitmapsQueue.Clean(_imageView);
        BitmapsToQueue p =
                new BitmapsToQueue(_fileIn, _cacheFileName, _fileCacheDir, _imageView);
        
        // Push and notify happen under the stack's lock, so a worker blocked in wait wakes for the
        // new item.
        synchronized (cacheBitmapsQueue.bitmapsToQueue) {
        	cacheBitmapsQueue.bitmapsToQueue.push(p);
            cacheBitmapsQueue.bitmapsToQueue.notifyAll();
        }

        // A Thread can be started only once, so start is called only while it is still NEW.
        if (cacheBitmapsThread.getState() == Thread.State.NEW)
            cacheBitmapsThread.start();
    }
	
    /**
     * Applies a result on the UI thread; a null bitmap shows the default JPEG icon instead.
     */
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView imageView;

        public BitmapDisplayer(Bitmap bitmapIn, ImageView imageViewIn) {
        	bitmap = bitmapIn;
        	imageView = imageViewIn;
        }

        public void run() {
            if (bitmap != null)
            	imageView.setImageBitmap(bitmap);
            else
            	imageView.setImageResource(R.drawable.system_list_item_image_jpg_file);
        }
    }
    
    /**
     * Blocks in wait while the stack is empty, and after each pass tests and clears the interrupt
     * flag.
     */
    public class CacheBitmaps extends Thread {
	    public void run() {
	        try {
	            while(true) {
	                synchronized(cacheBitmapsQueue.bitmapsToQueue) {
	                    if (cacheBitmapsQueue.bitmapsToQueue.size() == 0)
	                        cacheBitmapsQueue.bitmapsToQueue.wait();
	                }
	                if (cacheBitmapsQueue.bitmapsToQueue.size() != 0) {
	                	BitmapsToQueue BitmapsToQueue;
	                    synchronized(cacheBitmapsQueue.bitmapsToQueue) {
	                        // Clean may have emptied the stack since the size check.
	                        if (cacheBitmapsQueue.bitmapsToQueue.empty())
	                            continue;
	                        BitmapsToQueue = cacheBitmapsQueue.bitmapsToQueue.pop();
	                    }
	                    
	                    // The thumbnail is written before the tag check, so the cache file exists
	                    // even if the view has moved on.
	                    cacheBitmap(BitmapsToQueue.fileIn, BitmapsToQueue.strCacheFileName, BitmapsToQueue.fileCacheDir);
	                    
	                    Object tag = BitmapsToQueue.imageView.getTag();
	                    // The view's tag must hold the cache file name it currently wants; a view
	                    // may be reused for another file, and a different tag means the result is
	                    // stale and is not shown. A tag that is not a String would throw
	                    // ClassCastException.
	                    if(tag != null && ((String)tag).equals(BitmapsToQueue.strCacheFileName)){
	                    	String strCachedFile = BitmapsToQueue.fileCacheDir + "/" + BitmapsToQueue.strCacheFileName;
	                    	// Reloads the saved JPEG from disk; a missing or unreadable file gives
	                    	// null and so the default icon.
	                    	Bitmap bmp = BitmapFactory.decodeFile(strCachedFile);
	                    	BitmapDisplayer bd = new BitmapDisplayer(bmp, BitmapsToQueue.imageView);                        
	                        // Views may be changed only on the UI thread, so the update is posted
	                        // through the view's context, which must be an Activity for this cast.
	                        Activity a = (Activity)BitmapsToQueue.imageView.getContext();
	                        a.runOnUiThread(bd);
	                    }
	                }
	                if (Thread.interrupted())
	                    break;
	            }
	        } catch (InterruptedException e) {}
	    }
	}
    
    /**
     * One pending request: the source image, the cache file name and directory, and the view to
     * fill.
     */
    class BitmapsToQueue 
    {
        public File fileIn;
        public String strCacheFileName;
        public File fileCacheDir;
        public ImageView imageView;

        public BitmapsToQueue(File _fileIn, String _cacheFileName, File _fileCacheDir, ImageView _imageView) {
            fileIn = _fileIn;
            strCacheFileName = _cacheFileName;
            fileCacheDir = _fileCacheDir;
            imageView = _imageView;
        }
    }
    
    class CacheBitmapsQueue
	{
	    /**
	     * queueImage, Clean and the worker lock on this stack, and its monitor also carries the
	     * worker's wait and queueImage's notifyAll.
	     */
	    private Stack<BitmapsToQueue> bitmapsToQueue = new Stack<BitmapsToQueue>();

	    //removes all instances of this ImageView
	    public void Clean(ImageView _imageView)
	    {
	        // The index advances only when nothing is removed, because remove shifts the later
	        // items down. The worker pops under the same lock.
	        synchronized(bitmapsToQueue) {
	            for(int j=0 ;j < bitmapsToQueue.size();)
	                if(bitmapsToQueue.get(j).imageView == _imageView)
	                    bitmapsToQueue.remove(j);
	                else ++j;
	        }
	    }
	}
}
