/*
 * Drives an in-app update flow on Android with dialogs, and reports the outcome to the Unity side
 * through UnitySendMessage. showNoticeDialog either sends the user to a URL for a forced update,
 * or downloads the package on a worker thread, first to external storage and, if that throws, into
 * the app's files directory. Download threads share mProgressDialog, mSavePath and m_isInstallSD
 * with the main-thread handler, which installs the file once done() is called. A byte count that
 * falls short of the declared length, or any exception on the app-directory path, leads to a
 * failure dialog. Every terminal dialog ends the process after sending AppQuit.
 */
package com.lanrirel.com;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Not thread-confined: the download threads write fields that the handler later reads.
 */
public class UpdateManager 
{
	/**
	 * Used to build every dialog and to start the browser, installer and uninstaller activities,
	 * so it must be able to show windows.
	 */
	private Context mContext;
	
	//下载进度百分比
	private long mLoadingProgressNum = 0;	
	
	//下载对话框
	private ProgressDialog mProgressDialog = null;
	
	//下载的文件是否为SD卡
	private boolean m_isInstallSD = false;
	
	//下载文件存储的位置
	private String mSavePath;
	
	//下载apk包的名称
	private static String UPDATE_SERVERAPK = "FishLord.apk";
	
	public UpdateManager(Context context)
	{
		this.mContext = context;
	}
	
	/**
	 * 显示当前的最新版本
	 * @param apk_url
	 * @param newVersion
	 * @param enforced
	 */
	public void showNoticeDialog(final String apk_url, String newVersion, boolean enforced)
	{
		Log.d("UnityForAndriod", "UpdateManager::showNoticeDialog()");
		// A forced update offers no way to keep playing: the user can upgrade or quit. A
		// non-forced update downloads the package in the app, or lets the user continue the game.
		if(enforced)		//如果强制升级
		{
			Builder forcedDialog = new AlertDialog.Builder(mContext);  
			forcedDialog.setTitle("软件更新");    
			forcedDialog.setMessage("检测到新版本:"+ newVersion);    
			forcedDialog.setCancelable(false);  
			// Back or Menu on this dialog quits the app instead of skipping the update.
			forcedDialog.setOnKeyListener(onQuitDialogListener);
			forcedDialog.setPositiveButton("马上升级", new DialogInterface.OnClickListener()  
			{    
			    @Override    
			    public void onClick(DialogInterface dialog, int i)
			    {
			    	dialog.dismiss();
			    	// A non-empty URL is opened with a VIEW intent rather than downloaded here;
			    	// any exception while starting the activity is ignored.
			    	if (apk_url!=null && apk_url.equals("")==false)
					{
						try
						{
							Intent intent = new Intent();     
							intent.setAction("android.intent.action.VIEW");    
							Uri content_url = Uri.parse(apk_url);   
							intent.setData(content_url);  
							mContext.startActivity(intent);
						}
						catch(Exception ex)
						{
							
						}
					}
					else
					{
						// With no URL to open, the only option is to tell the user where to get
						// the update and then quit.
						Builder fmarketdialog = new AlertDialog.Builder(mContext);  
						fmarketdialog.setTitle("软件更新");    
						fmarketdialog.setMessage("请至平台官方网站或是市场下载");    
						fmarketdialog.setCancelable(false);  
						fmarketdialog.setNegativeButton("知道了", new DialogInterface.OnClickListener()
						{  
						    @Override  
						    public void onClick(DialogInterface dialog, int i)
						    {   
						    	dialog.dismiss(); 
						    	// Notifies the Unity object first, then ends the process; the same
						    	// three steps close every terminal dialog in this class.
						    	UnityPlayer.UnitySendMessage("Main Object", "AppQuit", "");
						    	android.os.Process.killProcess(android.os.Process.myPid());
						    	System.exit(0);
						   }   
						});    
						fmarketdialog.create().show();
					}
			       }});
			forcedDialog.create().show();
		}
		else
		{
			AlertDialog.Builder noticedialog = new AlertDialog.Builder(mContext);  
			noticedialog.setTitle("软件更新");    
			noticedialog.setMessage("检测到新版本:"+ newVersion);    
			noticedialog.setCancelable(false);  
			// Shares the quit-on-Back behaviour of the forced dialog, even though this dialog also
			// offers a continue button.
			noticedialog.setOnKeyListener(onQuitDialogListener);
			noticedialog.setPositiveButton("马上升级", new DialogInterface.OnClickListener()
			{  
			    @Override    
			    public void onClick(DialogInterface dialog, int i)    
			    {     
			    	dialog.dismiss();
			    	//显示下载对话框  
			    	mProgressDialog = new ProgressDialog(mContext);
			    	mProgressDialog.setTitle("正在下载");    
			    	mProgressDialog.setMessage("请稍候...");    
			    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setIndeterminate(false);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setProgress(0);
					// Back or Menu during the download opens the quit confirmation through
					// dismissDialog.
					mProgressDialog.setOnKeyListener(onKeyListener);
					
					//如果sd卡是挂载的，那么进行SD卡下载，如果sd卡没有挂载上，那么进行系统目录下载
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			    	{
						// Set before the download starts so that the handler later installs from
						// external storage.
						m_isInstallSD = true;
			    		downFileToSDCard(apk_url); 	
			    		Log.d("unitySD", "向SD卡下载，这里继续........................");
			    	}
					else
					{
						m_isInstallSD = false;
						downFileToAppDir(apk_url);
					}		    	
					
			    }});    
	     	    
			noticedialog.setNegativeButton("继续游戏", new DialogInterface.OnClickListener()
			{    
			    @Override    
			    public void onClick(DialogInterface dialog, int i)    
			    {    
			    	dialog.dismiss();    
			    	// Declining the update tells Unity to resume, and the process keeps running.
			    	UnityPlayer.UnitySendMessage("Main Object", "onResumeGame", "");
			    	Log.d("unity", "android 按下继续游戏按钮");
	     	}});    
			noticedialog.create().show();
		}
		
	}
	
	/**
	 * 无版本网络提示框,无网络环境
	 */
	 public void showNoNetworkDialog()
	 {
		Log.d("UnityForAndriod", "FinalUpdateManager::showNoNetWorkDialog");
	 	Builder noNetWorkdialog = new AlertDialog.Builder(mContext);  
	 	noNetWorkdialog.setTitle("版本检测失败");    
	 	noNetWorkdialog.setMessage("版本检测失败，请检查网络稍后再试。");    
	 	// Not cancelable, and its only button quits, so a failed version check always ends the
	 	// app.
	 	noNetWorkdialog.setCancelable(false);  
	 	noNetWorkdialog.setNegativeButton("知道了", new DialogInterface.OnClickListener()
	 	{  
	 	    @Override    
	 	    public void onClick(DialogInterface dialog, int i)
	 	    {    
	 	      dialog.dismiss();   
	 	      UnityPlayer.UnitySendMessage("Main Object", "AppQuit", "");
	 	      android.os.Process.killProcess(android.os.Process.myPid());
	 	      System.exit(0);     
	 	   }});    
	 	noNetWorkdialog.create().show();
	 }
	
	 /**
	   * 下载文件，并进行显示进度条
	   *  	 
	   * @param url
	   */
	private void downFileToSDCard(final String url)	
	{
		Log.d("unitySD","UpdateManager::downFileToSDCard::url="+url);
				
		// The dialog is shown on the calling thread before the worker thread starts.
		mProgressDialog.show();
		new Thread()
		{
			@Override
			public void run()
			{
				Log.d("unitySD","UpdateManager::downFileToSDCard::1");
				try
				{
					Log.d("unitySD","UpdateManager::downFile::Environment.getExternalStorageState()="+Environment.getExternalStorageState());
					// Mount state is checked again inside the thread; the flag set by the caller
					// does not stop this check.
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						Log.d("unitySD","UpdateManager::downFileToSDCard::2");
						String sdDir = Environment.getExternalStorageDirectory() + "/"; 
						// The package is written to the Download folder at the root of external
						// storage.
						mSavePath = sdDir +"Download";
						Log.d("unitySD","UpdateManager::downFileToSDCard::3");
						HttpClient client = new DefaultHttpClient();
						HttpGet get = new HttpGet(url);
						HttpResponse response = client.execute(get);
						Log.d("unitySD","UpdateManager::downFileToSDCard::4");
						HttpEntity entity = response.getEntity();
						// getContentLength returns a negative value when the server does not
						// declare a length.
						long length = entity.getContentLength(); 
						Log.d("unity_Length", length+"");
						InputStream is = entity.getContent();
						FileOutputStream fos = null;
						if(is != null)
						{
							File file = new File(mSavePath,UPDATE_SERVERAPK);
							Log.d("unitySD", "UpdateManager::Environment.getExternalStorageDirectory ="+Environment.getExternalStorageDirectory());
							fos = new FileOutputStream(file);								
							// Copies in 1024-byte chunks and counts the bytes actually received.
							byte[] buf=new byte[1024];
							int charb=-1;
							long count = 0;
							while((charb = is.read(buf)) != -1)
							{
								fos.write(buf,0,charb);
								count += charb;
								
								//计算进度条当前位置
								mLoadingProgressNum = count;
								// Integer division: after 512000 of 1024000 bytes,
								// 512000*100/1024000 gives 50.
								mLoadingProgressNum = (mLoadingProgressNum * 100) / length;					
								mProgressDialog.setProgress((int)mLoadingProgressNum);
								
								Log.d("unitySD", "  charb="+charb + "  count=" + count  + "  mLoadingProgressNum=" +mLoadingProgressNum);
								
							}
							// Applies only when a length was declared. For example, if the length
							// is 2048 and the stream ends at 1500 bytes, the partial file is
							// closed and the failure dialog is posted, so nothing is installed.
							if(length >= 0 && count != length)
							{
								Log.d("unitySD", "count != length");
								fos.close();
								handler.post(onNetWorkInterrupt);
								return;
							}
							Log.d("unitySD", "charb="+charb);
						}
						fos.flush();
						if(fos != null)
						{
							fos.close();
						}					
						
						// Install is started from the handler thread, not from this worker thread.
						done();
					}					
				}
				catch(Exception ex)
				{
					Log.d("unitySD","下载文件到sd卡时，发生了异常!!!!!!!!!!!!!!!!!!!!");
					// Cleared so that, if this fallback succeeds, the handler takes the
					// app-directory install path.
					m_isInstallSD = false;
					//改为下载到应用目录，进度框在主线程上显示
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							downFileToAppDir(url);
						}
					});
				}
			}
		}.start();
	}
	
	private void downFileToAppDir(final String url)
	{
		Log.d("UnityForAndriod","UpdateManager::downFileToAppDir::url="+url);		
		// This method can run on the main thread directly or as a runnable posted to the handler,
		// so show() is never called from a worker.
		mProgressDialog.show();
		new Thread()
		{
			@Override
			public void run()
			{
				Log.d("UnityForAndriod","UpdateManager::downFileToAppDir::1");
				try
				{
					Log.d("UnityForAndriod","UpdateManager::downFileToAppDir::2");
					// mSavePath is set here but not used on this path; the file itself goes
					// through openFileOutput.
					String sdDir = Environment.getRootDirectory() + "/"; 
					mSavePath = sdDir;
					
					Log.d("UnityForAndriod","UpdateManager::downFileToAppDir::3");
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					HttpResponse response = client.execute(get);
					
					Log.d("UnityForAndriod","UpdateManager::downFileToAppDir::4");
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength(); 
					Log.d("UnityForAndriod", "unity_Length" + length);
					InputStream is = entity.getContent();
					FileOutputStream fos = null;	
					if(is != null)
					{
						// openFileOutput writes into the app's files directory, which is where
						// installDirApk looks for the package.
						Log.d("UnityForAndriod","UpdateManager::downFileToAppDir::5");										
						//文件需对安装程序可读
						fos = mContext.openFileOutput(UPDATE_SERVERAPK, Context.MODE_WORLD_READABLE);
						Log.d("UnityForAndriod","UpdateManager::downFileToAppDir::6");
						byte[] buf=new byte[1024];
						int charb=-1;
						long count = 0;
						while((charb = is.read(buf)) != -1)
						{
							fos.write(buf,0,charb);
							count += charb;
							
							//计算进度条当前位置
							mLoadingProgressNum = count;
							mLoadingProgressNum = (mLoadingProgressNum * 100) / length;									
							mProgressDialog.setProgress((int)mLoadingProgressNum);	
							
							Log.d("UnityForAndriod", "  charb="+charb + "  count=" + count  + "  mLoadingProgressNum=" +mLoadingProgressNum);
						}
						// Same short-download check as the external-storage path.
						if(length >= 0 && count != length)
						{
							Log.d("UnityForAndriod", "count != length");
							fos.close();
							handler.post(onNetWorkInterrupt);
							return;
						}
						Log.d("UnityForAndriod", "charb="+charb);
					}
					
					
					fos.flush();
					if(fos != null)
					{
						fos.close();
					}					
					
					done();						
				}
				catch(Exception ex)
				{
					Log.d("UnityForAndriod", "异常 = " + ex);
					ex.printStackTrace();
					// On this path every exception ends at the failure dialog; there is no further
					// fallback.
					handler.post(onNetWorkInterrupt);
				}
			}
		}.start();		
	}

	
	/**
	 * 下载对话框的按键监听，按返回键或菜单键时弹出退出确认
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener()
	{	
		// Returns false so that the key event is never consumed here.
		@Override
		public boolean onKey(DialogInterface dialog, int key_code, KeyEvent event)
		{			
			Log.d("UnityForAndriod", "UpdateManager::onKeyListener");
			Log.d("unityKey", "key_code =" + key_code + "   event.getAction()=" +event.getAction());			
			if((key_code == KeyEvent.KEYCODE_BACK || key_code == KeyEvent.KEYCODE_MENU) && event.getAction() == KeyEvent.ACTION_DOWN)
			{
				// Does nothing unless the progress dialog is still showing.
				dismissDialog();
		    }
			return false;
		}
	};

	//更新提示框的按键监听，按返回键或菜单键时退出程序
	private DialogInterface.OnKeyListener onQuitDialogListener = new DialogInterface.OnKeyListener()
	{	
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			Log.d("UnityForAndriod", "UpdateManager::onQuitDialogListener");
			Log.d("unityKey", "keyCode =" + keyCode + "   event.getAction()=" +event.getAction());			
			if((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) && event.getAction() == KeyEvent.ACTION_DOWN)
			{
				// Handles only the key-down of Back or Menu while the dialog is visible, so the
				// key-up cannot trigger a second quit.
				if(dialog != null && ((Dialog)dialog).isShowing())
				{
					dialog.dismiss();
					
					UnityPlayer.UnitySendMessage("Main Object", "AppQuit", "");
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			}
			return false;
		}
	};
	
	//下载不完整或失败时，在主线程上提示下载失败，不安装
	private Runnable onNetWorkInterrupt = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on the handler's thread, because it is always posted through handler.
			showNetWorkInterruptDialog();
		}
	};

	/**
     * 下载对话框显示时，弹出退出确认框
     */
    public void dismissDialog()
    {
    	Log.d("UnityForAndriod", "UpdateManager::dismissDialog");
		// Key presses after the progress dialog has closed are ignored.
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			showQuitDialog(); 	
		}
    }
    
    //向U3D发送一个消息,清除下载的文件夹
    public void DeleteFloder()
    {
    	Log.d("UnityForAndriod", "UpdateManager::DeleteFloder");
    	// Only sends the request; this class deletes no files itself.
    	UnityPlayer.UnitySendMessage("Main Object", "deleteFloder", "");
    }

	/**
	 * Built in a field initializer, so it binds to the Looper of the thread that constructs
	 * UpdateManager. handleMessage and all posted runnables run on that thread.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Log.d("UnityForAndriod", "UpdateManager::handleMessage()");
			super.handleMessage(msg);
			// Every message is treated as a download-complete signal; the message contents are not
			// read.
			mProgressDialog.cancel();
			// Both external storage and the flag must be true; otherwise the app-directory copy is
			// installed.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && m_isInstallSD)
			{
				Log.d("unitySD", "从SD卡开始安装应用...........");
				installSDCardApk();
			}
			else 
			{
				Log.d("unitySD", "从系统卡开始安装应用...........");
				installDirApk();
			}				
		}
	};
	
	/**
	 * 安装存储在应用目录下的apk
	 */
	private void installDirApk()
	{
		Log.d("UnityForAndriod", "UpdateManager::installDirApk()");
		// Uses the same directory and name that openFileOutput wrote to; if the file is missing,
		// nothing happens.
		File apkFile = new File(mContext.getFilesDir(),UPDATE_SERVERAPK);       
        if(apkFile.exists())    
        {  
        	Log.d("UnityForAndriod", "UpdateManager::installDirApk_1");
            Intent intent = new Intent("android.intent.action.VIEW");    
    		// NEW_TASK lets the installer start from a context that may not be an Activity.
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
            intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");    
            Log.d("UnityForAndriod", "UpdateManager::installDirApk_2");
            mContext.startActivity(intent);    
        }		
	}
	
	private void installSDCardApk()
	{
		Log.d("UnityForAndriod", "UpdateManager::installSDCardApk()");
		// mSavePath still holds the Download folder path set by downFileToSDCard.
		File apkFile = new File(mSavePath, UPDATE_SERVERAPK);
		if(apkFile.exists()) 
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setAction("android.intent.action.VIEW");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Builds a file: URI by string concatenation from the absolute path.
			i.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
			mContext.startActivity(i);				
		}
	}
	
	public void done()
	{	
		Log.d("UnityForAndriod", "UpdateManager::done()");			
		new Thread() 
		{
			public void run()
			{		
			   // The handler queues the message onto its own thread, so this short thread only
			   // hands the signal across.
			   Message message = handler.obtainMessage();		
			   handler.sendMessage(message);
			}
	      }.start();		
	}
	
	/**
     * 显示退出对话框
     */
    public void showQuitDialog()
    {
    	Log.d("UnityForAndriod", "UpdateManager::showQuitDialog");
    	if (mProgressDialog != null)
    	{
    		// Hides the progress dialog while the confirmation is shown; the download thread is
    		// not stopped.
    		mProgressDialog.cancel();
    	}

    	Builder builder = new Builder(mContext);  
    	builder.setTitle("系统提示");  
    	builder.setMessage("是否退出？？");  
    	builder.setCancelable(false);  
    	builder.setPositiveButton("取消", new DialogInterface.OnClickListener()  
    	{  
    	    @Override  
    	    public void onClick(DialogInterface dialog, int which)  
    	    {  
    	    	// Cancel brings the same progress dialog back, which keeps receiving progress
    	    	// updates.
    	    	if (mProgressDialog != null)
    	    	{
    	    		mProgressDialog.show();
    	    	}
	    	    dialog.dismiss();  	    	  
    	    }  
    	});  
    	    
    	builder.setNegativeButton("退出",new DialogInterface.OnClickListener()  
    	{  
    	    @Override  
    	    public void onClick(DialogInterface dialog, int which)  
    	    {   
    	    	dialog.dismiss();
    	    	
    	    	// Exiting here abandons any download still running.
    	    	UnityPlayer.UnitySendMessage("Main Object", "AppQuit", "");
    	    	android.os.Process.killProcess(android.os.Process.myPid());
    	    	System.exit(0);
    	      }  
    	});  
    	builder.create().show(); 	    
    }
    
    //网络中断，提示下载失败，确定后退出程序
    private void showNetWorkInterruptDialog()
    {
    	Log.d("UnityForAndriod", "UpdateManager::showNetWorkInterruptDialog");
    	// Assumes a progress dialog was created earlier, since this is reached only after a
    	// download has started.
    	mProgressDialog.cancel();    		

    	Builder builder = new Builder(mContext);  
    	builder.setTitle("下载失败");  
    	builder.setMessage("网络中断");  
    	builder.setCancelable(false);    	  
    	builder.setNegativeButton("确定",new DialogInterface.OnClickListener()  
    	{  
    	    @Override  
    	    public void onClick(DialogInterface dialog, int which)  
    	    {   
    	    	dialog.dismiss();   
    	    	
    	    	UnityPlayer.UnitySendMessage("Main Object", "AppQuit", "");	    	  
      	      
    	    	android.os.Process.killProcess(android.os.Process.myPid());
    	    	System.exit(0);
    	      }  
    	});  
    	builder.create().show();   	    
    }     
    
    /**
	 * 卸载已安装的apk
	 */
    public void uninstallAPK()
    {
    	Log.d("UnityForAndriod", "UpdateManager::uninstallAPK()");
    	// The package: URI names this app's own package, so the system prompts to uninstall the
    	// running app.
    	String packageName = mContext.getPackageName();    
		Uri packageUri = Uri.parse("package:"+packageName);    
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageUri);    
		mContext.startActivity(uninstallIntent);    	
    }

    public void showServerMaintainDialog(String title, String text)
    {
    	Log.d("UnityForAndriod", "UpdateManager::showServerMaintainDialog");   	 
	 	Builder maintainDialog = new AlertDialog.Builder(mContext);  
	 	// Title and text come from the caller; the only button quits the app.
	 	maintainDialog.setTitle(title);    
	 	maintainDialog.setMessage(text);    
	 	maintainDialog.setCancelable(false);  
	 	maintainDialog.setNegativeButton("确定", new DialogInterface.OnClickListener()
	 	{  
	 	    @Override    
	 	    public void onClick(DialogInterface dialog, int i)
	 	    {    
	 	      dialog.dismiss();   
	 	     UnityPlayer.UnitySendMessage("Main Object", "AppQuit", "");
    	      android.os.Process.killProcess(android.os.Process.myPid());
    	      System.exit(0);     
	 	   }});    
	 	maintainDialog.create().show();    	 
    }
}
