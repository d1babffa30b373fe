/*
 * Runs a photo capture flow for the Unity game. onCreate picks a writable directory through
 * getStoreFile, then opens either the camera, which writes temp.jpg into that directory, or the
 * gallery picker. onActivityResult routes each result by request code into startPhotoZoom, which
 * asks a crop activity for a 128x128 square bitmap returned inside the result. SaveBitmap writes
 * that bitmap as a PNG and sends its path to the Unity object "Main Object". Cancelled, failed and
 * finished flows end in returnHead, which closes this activity, resets the static m_state and
 * starts the activity class held in the static cls, which FishLordActivity.takePhoto sets before
 * starting this one.
 */
package com.lanrirel.com;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebViewActivity extends Activity {
	
	// Mime type for picking/cropping and the file name of the saved photo
	public static final String IMAGE_UNSPECIFIED 	= "image/*";
	public static final String FILE_NAME 			= "image.png";
	
	
	
	/**
	 * Static, so it is shared by every instance. onCreate sets it to PHOTOHRAPH, and a later
	 * onCreate that sees that value skips launching another intent; returnHead and
	 * FishLordActivity.takePhoto reset it to NONE.
	 */
	public static int 	m_state = 0;
	/**
	 * Activity that returnHead starts when the flow ends; it stays null until
	 * FishLordActivity.takePhoto sets it.
	 */
	public static Class<?> 	cls = null;
	
	// Request codes
	public final static int NONE 	 	= 0;
	/**
	 * These values are passed to startActivityForResult and come back as requestCode in
	 * onActivityResult; PHOTOHRAPH doubles as the "flow already started" marker in m_state.
	 */
	public final static int PHOTOHRAPH 	= 1;// take photo
	public final static int PHOTOZOOM 	= 2;// zoom
	public final static int PHOTORESOULT = 3;// result
	
	
	// Directory where photos are stored
	private File m_selPath          = null;
	/**
	 * Fallback roots that getStoreFile tries in this order when the external storage directory is
	 * missing or not writable.
	 */
	private String[] m_tryPath      = new String[]{"/mnt/sdcard", "/mnt/sdcard2", "/mnt/sdcard3", "/mnt/sdcard4"};

	/**
	 * Falls back to a temp directory inside the app's data directory when no SD card is present.
	 * */        
	private File _getFileInner(){  
		
		// Returns <app data dir>/tmp_image, or null if changing permissions or creating temp.jpg
		// throws. If temp.jpg already exists, createNewFile returns false without throwing, so the
		// directory is still returned.
		try {  
			// get the system directory
            String fileDir = getFilesDir().getParent() + File.separator + "tmp_image";  
  
            File tmpFile = new File(fileDir);  
            // create the directory if it does not exist
            if (!tmpFile.exists()){  
                tmpFile.mkdir();  
            }
            File appDir = new File(getFilesDir().getParent());  
            try {  
                // let the camera reach tmp_image without opening the rest of the app directory
                appDir.setExecutable(true, false);  
                tmpFile.setReadable(true, false);  
                tmpFile.setWritable(true, false);  
                tmpFile.setExecutable(true, false);  
            } catch (Exception e) {  
                Log.d("UnityForAndriod", "\u6267\u884c\u6743\u9650\u4ea7\u751f\u5f02\u5e38:" + e.getMessage());  
                return null;  
            }    
            Log.d("UnityForAndriod", "\u9009\u62e9\u7684\u8def\u5f84\u662f:" + tmpFile.toString());  
            File tempPhoto = new File(tmpFile, "temp.jpg"); 
            try {  
            	tempPhoto.createNewFile(); 
            	return tmpFile;              
            } catch(Exception ex) {
            	Log.d("UnityForAndriod", "\u521b\u5efa\u6587\u4ef6" + tempPhoto.toString() + " \u53d1\u751f\u5f02\u5e38!");  
            }            
        } catch (Exception e) {  
            Log.d("UnityForAndriod", "\u53d6\u5f97\u7cfb\u7edf\u76ee\u5f55\u65f6data/data\u53d1\u751f\u5f02\u5e38:" + e.getMessage());  
        }   
		
		return null;  
	} 

	/**
	 * Returns the photo directory, or null when no candidate works. With storage removed it uses
	 * _getFileInner; otherwise it takes the external storage root, or the first writable entry of
	 * m_tryPath, with the app's files subfolder appended.
	 */
	private File getStoreFile() {

		File rtnFile   = null; 
		
		String state = Environment.getExternalStorageState();   
		Log.d("UnityForAndriod", "SD\u5361\u72b6\u6001:" + state);  
		
		// The first three state checks only log; read-only and unmountable states still go to the
		// else branch, where the canWrite loop decides.
		if (state.equals(Environment.MEDIA_MOUNTED)) {  
	        Log.d("UnityForAndriod", "\u5df2\u88c5\u8f7dsd\u5361");  
	    }  
	    
	    if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {  
	        Log.d("UnityForAndriod", "sd\u5361\u53ea\u6709\u8bfb\u6743\u9650!");  
	    }  
	    
	    if (state.equals(Environment.MEDIA_UNMOUNTABLE)) {  
	        Log.d("UnityForAndriod", "\u4e0d\u53ef\u4ee5\u6302\u8f7d!");  
	    }  
	    
	    if (state.equals(Environment.MEDIA_REMOVED)) {  
	        Log.d("UnityForAndriod", "\u5df2\u79fb\u9664!");  
	        rtnFile = _getFileInner();  
	    } else {    	    	    	
	    	
	        try {  
	        	// first, take it from the system directory
	        	rtnFile = Environment.getExternalStorageDirectory();       	
	        	if (rtnFile == null) {
	        		Log.d("UnityForAndriod", "\u6ca1\u88c5sd\u5361");  
	        		return null;
	        	}
	            Log.d("UnityForAndriod", "\u9996\u6b21\u627e\u51fa\u8def\u5f84:" + rtnFile.toString());	          
	            // Example: if the storage root is not writable but /mnt/sdcard is, the first pass
	            // sets rtnFile to /mnt/sdcard, index becomes 1 and the loop ends. If none of the
	            // four entries is writable, the fifth pass sets null and breaks.
	            int    index = 0;
	            // try the known mount points until a writable one is found
	            while(! (rtnFile.exists() && rtnFile.canWrite())) {
	            	if (index < m_tryPath.length) {
		            	try {
		            		rtnFile = new File(m_tryPath[index]);
		            		index++;
		            	} catch (Exception ex) {
		            		Log.d("UnityForAndriod", "getStoreFile\u67e5\u6362\u4e2d\u5f84\u53d1\u751f\u5f02\u5e38:" + ex.getMessage()); 
		            		index++;
		            	}
	            	} else {
	            		rtnFile = null;
	            		break;
	            	}
	            }
	            if (rtnFile == null) {
	            	Log.d("UnityForAndriod", "\u9009\u62e9\u7684\u8def\u5f84\u4e3a\u7a7a");	            	
	            }	            
	        } catch (Exception e) {  
	        	Log.d("UnityForAndriod", "getStoreFile\u53d1\u751f\u5f02\u5e38:" + e.getMessage()); 	            	            
	        }
	        
	        // Only the external storage branch gets this suffix; the tmp_image directory from
	        // _getFileInner is used unchanged.
	        if (rtnFile != null) {
	        	// the directory above is the SD card root, switch to the app directory
	        	rtnFile = new File(rtnFile + "/Android/data/com.lanrirel.fishlord/files");
	        	Log.d("UnityForAndriod", "\u5b58\u5728SD\u5361\uff0c\u9009\u62e9\u7684\u8def\u5f84\u662f:" + rtnFile.toString());	        		            
	        }	        
	    }	    
	    
	    return rtnFile;
	}


	/**
	 * Ends the flow. Clearing m_state lets the next takePhoto launch a new intent, and cls is the
	 * activity that started this one.
	 */
	private void returnHead() {
		finish();
		m_state = NONE;
		startActivity(new Intent(WebViewActivity.this, cls));
	}
	
	
	/** Saves the picture locally */
    public void SaveBitmap(Bitmap bm) throws IOException {    	  
    	// Writes m_selPath/image.png, replacing any earlier file and creating the directory with
    	// mkdirs if needed. The quality value 100 has no effect on lossless PNG output.
    	Log.d("UnityForAndriod", "WebViewActivity::SaveBitmap()");  

        String path  = m_selPath.toString();
        FileOutputStream fos;
		try {
			File dir=new File(path);
			if(!dir.exists()){
				dir.mkdirs();
			}
		    fos = new FileOutputStream(path + "/" + FILE_NAME);
		    bm.compress(Bitmap.CompressFormat.PNG, 100, fos); 
		    try {
				fos.flush();
				fos.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			Log.d("UnityForAndriod", "\u4fdd\u5b58\u7167\u7247\u540e\uff0c\u8fd4\u56de!!");
			returnHead();
			// "Main Object" and "confirmPlayerPhoto" must match a GameObject name and one of its
			// methods in the Unity scene; the argument is the full file path.
			UnityPlayer.UnitySendMessage("Main Object", "confirmPlayerPhoto", path + "/" + FILE_NAME); 
		}
	    
    } 

	/**
	 * Cancelled or non-OK results end the flow before the request code is checked. A camera result
	 * then goes to cropping through temp.jpg, a gallery result goes to cropping through its URI,
	 * and a crop result is saved.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("UnityForAndriod", "WebViewActivity::onActivityResult() requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);  
        super.onActivityResult(requestCode, resultCode, data);  
		   
        if( resultCode == Activity.RESULT_CANCELED ) {      
	        Log.d("UnityForAndriod", "\u70b9\u51fb\u53d6\u6d88!");  
	        returnHead();	        	
	        return;
		} 
        if( resultCode != Activity.RESULT_OK ) {      
	        Log.d("UnityForAndriod", "\u8fd4\u56deonActivityResult\u53d1\u751f\u9519\u8bef\uff0c\u9519\u8bef\u7801=\uff1a" + resultCode);  
	        returnHead();	        	
	        return;
		} 
        // Handled before the null-data check because the camera was given EXTRA_OUTPUT, so the
        // photo is read from m_selPath/temp.jpg rather than from the returned intent.
        if (requestCode == PHOTOHRAPH) {
        	try {
	        	File picture = new File(m_selPath + "/temp.jpg");
	        	if (!picture.canRead()) {	   	        	
	        		Log.d("UnityForAndriod", m_selPath + "/temp.jpg \u4e0d\u53ef\u8bfb!" );
	    	        // The activity stays open without calling returnHead, and m_state keeps
	    	        // PHOTOHRAPH, so a later onCreate does not relaunch the camera.
	    	        m_state = PHOTOHRAPH;
	    	        return;
	        	}
	        	startPhotoZoom(Uri.fromFile(picture));  
		        Log.d("UnityForAndriod", "\u8fd4\u56de\u7ed3\u679c: " + m_selPath + "/temp.jpg" );
		        return ;
        	} catch (Exception ex) {
	        	// After an exception the code falls through to the data checks below instead of
	        	// returning.
	        	Log.d("UnityForAndriod", "\u52a0\u8f7d\u56fe\u7247:" + m_selPath + "/temp.jpg\u53d1\u751f\u5f02\u5e38  " + ex.getMessage());
        	}
        }  
        if (data == null) {
        	Log.d("UnityForAndriod", "\u6570\u636e\u7a7a!");
        	returnHead();	 
            return;
        }
         
        if (requestCode == PHOTOZOOM) {
	        // The gallery returns the picked image's URI, which is passed on to cropping; its crop
	        // result comes back as PHOTORESOULT.
	        Log.d("UnityForAndriod", "\u8bfb\u7f29\u653e\u540e\u7684\u56fe\u7247: " + data.getData().getPath() );  
	        startPhotoZoom(data.getData());
        } else if (requestCode == PHOTORESOULT) {
        	
            Bundle  extras = data.getExtras();  
            if (extras != null) {  
                // The bitmap is in the "data" extra because startPhotoZoom asks for return-data.
                Bitmap photo = extras.getParcelable("data");  
                if (photo == null) {
                	Log.d("UnityForAndriod", "PHOTORESOULT  photo is null");
                	returnHead();
                	return;
                }
                
                try {  
                	this.SaveBitmap(photo);
        		} catch (IOException e) {  
        			e.printStackTrace();  
        		}
            } else {
            	returnHead();
            }
        }  
    } 

	/**
	 * m_selPath is recomputed on every creation, but the camera or picker is launched only when
	 * m_state was not already PHOTOHRAPH.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
                
        m_selPath = getStoreFile();
        if (m_state == PHOTOHRAPH) {
        	return ;
        }
        Log.d("UnityForAndriod", "1111111111111111111111, m_state = " + m_state);
        m_state = PHOTOHRAPH;
        
        // The value "takePhoto" opens the camera; any other value opens the gallery picker.
        String type = getIntent().getStringExtra("type");
		try {
			if (m_selPath == null) {
				returnHead();
				Log.d("UnityForAndriod", "\u76f4\u63a5\u8fd4\u56de");		
			} else if (type.equals("takePhoto")) {		
		    	Log.d("UnityForAndriod", "WebViewActivity::onCreate() takePhoto");  
		    	Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");  
	            // The camera writes the full image to m_selPath/temp.jpg, the same path
	            // onActivityResult reads back for PHOTOHRAPH.
	            intent.putExtra(MediaStore.EXTRA_OUTPUT,  
	                    Uri.fromFile(new File(m_selPath, "temp.jpg") ));  
	            startActivityForResult(intent, PHOTOHRAPH);
		    } else {
		    	Log.d("UnityForAndriod", "WebViewActivity::onCreate() selectPhoto");  
		    	Intent intent = new Intent(Intent.ACTION_PICK, null);  
	            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);  
	            startActivityForResult(intent, PHOTOZOOM);  
		    }
		} catch (Exception ex) {
			Log.d("UnityForAndriod", "onCreate\u53d1\u751f\u5f02\u5e38:" + ex.getMessage());   
			returnHead();
		}

	} 
	
    /**
     * Asks the crop activity to crop the image at uri; its result arrives in onActivityResult as
     * PHOTORESOULT.
     */
    public void  startPhotoZoom(Uri uri) {	        
    	Log.d("UnityForAndriod", "WebViewActivity::startPhotoZoom()");      
        Log.d("UnityForAndriod", uri.getPath() );  
        
        Intent intent = new Intent("com.android.camera.action.CROP");
        // crop=true enables cropping in the launched intent
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED );
        intent.putExtra("crop", "true");
        // aspectX aspectY is the width/height ratio
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY is the width/height of the cropped picture
        intent.putExtra("outputX", 128);
        intent.putExtra("outputY", 128);
        // With return-data true, the cropped bitmap comes back in the result extras instead of
        // being written to a file, and onActivityResult reads it from there.
        intent.putExtra("return-data", true); 
        
        startActivityForResult(intent, PHOTORESOULT);  
          
    } 
}
