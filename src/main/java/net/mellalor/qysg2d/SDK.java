/*
 * Static bridge between Unity scripts and Android: Unity calls these methods, most of which post
 * work to the UI thread through UnityPlayer.currentActivity, and results go back by
 * UnitySendMessage to the game object and method names that Init stores. Init must run first,
 * since it fills receiver and the callback names and, through PrevInit, creates the shared
 * MyGoogleIAP in iap with the key from SetGoogleKey; Pay and UnityActivity then use iap. Login,
 * Logout and the role statistics calls only log. The class also copies text to the clipboard,
 * opens a web payment dialog, XORs strings and saves or reads byte files on external storage.
 */
package net.mellalor.qysg2d;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;
import android.annotation.SuppressLint;

import com.unity3d.player.UnityPlayer;
import com.quatenia.superlegend.MyGoogleIAP;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SDK {

	/**
	 * Shared billing helper. It is null until PrevInit runs, and it is read by Pay and by
	 * UnityActivity's onDestroy and onActivityResult.
	 */
	public static MyGoogleIAP iap;

	private static final String TAG = "SDK";
	
	/**
	 * Unity game object that receives each UnitySendMessage. It stays "" until Init's posted
	 * runnable runs, and OnStop and OnResume send nothing while it is "".
	 */
	public static String receiver = "";
	public static String initCallback = "";
	
	
	
	/**
	 * Method names on receiver, one per event, filled by Init from its comma-separated callback
	 * argument; a position that is not supplied leaves "".
	 */
	public static String loginCallback = "";
	public static String logoutCallback = "";
	public static String reloginCallback = "";
	public static String payCallback = "";
	public static String exitCallback = "";
	public static String adultCallback = "";
	
	/**
	 * Only assigned here, so it stays 0 and Init takes the PrevInit branch.
	 */
	private static int initResult = 0;
	
	/**
	 * Billing key that PrevInit passes to MyGoogleIAP.Init. SetGoogleKey's runnable must therefore
	 * reach the UI thread before Init's runnable does.
	 */
	private static String PUBLIC_KEY = "";

	
	/**
	 * Result handler for the PayDGD web dialog. Both outcomes are only logged, so nothing goes
	 * back to Unity.
	 */
	public static GamePayWebDialog.OnCompleteListener listener = new GamePayWebDialog.OnCompleteListener() {

		@Override
		public void onSuccess(String orderNo, String amount, int gamecoin) {
			Log.i(TAG, "onSuccess");
			
		}

		@Override
		public void onFail(String errorString) {
			Log.i(TAG, "onFail");
		}
	};

	
	/**
	 * Returns true at once. The real work is posted to the UI thread, so the callback fields can
	 * still be "" when this returns.
	 */
	public static boolean Init(final String gameObject,final String callback){

		Log.i(TAG, "eclipse sdk init");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	
		@Override
		public void run() {	

			receiver = gameObject;
			
			// Positions map to init, login, logout, relogin, pay, exit and adult. Example:
			// "OnInit,OnLogin,OnLogout" gives len 3, so the last four are "". String.split drops
			// trailing empty items, so "OnInit,,," gives len 1.
			String[] InitStr = callback.split(",");
			int len = InitStr.length;
			initCallback = len > 0 ? InitStr[0] : "";
			loginCallback = len > 1 ? InitStr[1] : "";
			logoutCallback = len > 2 ? InitStr[2] : "";
			reloginCallback = len > 3 ? InitStr[3] : "";
			payCallback = len > 4 ? InitStr[4] : "";
			exitCallback = len > 5 ? InitStr[5] : "";
			adultCallback = len > 6 ? InitStr[6] : "";
			
			Log.i("Unity","SDK:receiver:"+ receiver+ "   initResult" +initResult);
			
			// The "0" result is sent before PrevInit runs, so it does not reflect the outcome of
			// the billing setup.
			UnityPlayer.UnitySendMessage(receiver,initCallback, "0"); 
			
			if (initResult <=0)
			{
				PrevInit();
			}else
			{
				UnityPlayer.UnitySendMessage(receiver,initCallback, "0"); 
			}
		}
	});	
	return true;
}
	
	/**
	 * 设置后可预先初始化支付
	 * @param Key Google Play 公钥
	 */
	public static void SetGoogleKey(final String Key){
		// Only stores the key. Billing is set up later by PrevInit, which Init calls.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.i(TAG,"SetGpKey" + Key);
				PUBLIC_KEY  = Key;
			}
		});
	}
	/**
	 * Runs on the calling thread, which is the UI thread when Init calls it. It calls Init on the
	 * instance that getInstance returns, using whatever PUBLIC_KEY holds at that moment.
	 */
	public static void PrevInit()
	{
		Log.i(TAG, "eclipse sdk PrevInit");
		iap = MyGoogleIAP.getInstance();
		iap.Init(UnityPlayer.currentActivity, PUBLIC_KEY);
	}
	
	/**
	 * Only logs, on the UI thread.
	 */
	public static void WindowFocusChange()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG,"WindowFocusChange");
			}
		});
	}
	
	/**
	 * Called from UnityActivity.onStop. It uses the fixed method name OnStop rather than one of
	 * the Init callbacks.
	 */
	public static void OnStop()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "OnStop receiver:" + receiver);
				if (receiver != "")
				{
					UnityPlayer.UnitySendMessage(receiver,"OnStop", ""); 
				}
			}
		});
	}
	
	/**
	 * Called from UnityActivity.onResume, which also runs at first start, possibly before Init has
	 * set receiver; the empty check then skips the message.
	 */
	public static void OnResume()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "OnResume receiver:" + receiver);
				if (receiver != "")
				{
					UnityPlayer.UnitySendMessage(receiver,"OnSDKResume", ""); 
				}
			}
		});
	}
	
	/**
	 * Only logs. It returns false and sends nothing to loginCallback.
	 */
	public static boolean Login() {	
		
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.i(TAG,"Login");
			}
		});
		
		return false;
	}
	/**
	 * Only logs; reloginCallback is not used.
	 */
	public static void ReLogin() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.i(TAG,"ReLogin");
			}
		});
	}
	
	/**
	 * Only logs and returns false; logoutCallback is not used.
	 */
	public static boolean Logout() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.i(TAG,"Logout");
			}
		});
		return false;
	}

	/**
	 * Runs on a new background thread, started from the UI thread after what Init posted there, and
	 * returns true before the purchase starts.
	 */
	public static boolean Pay(final String payUrl,final String productId,final String price,final String userId,final String serverId,final String goldNum,final String extraParam){
		
		
		// The UI-thread hop only starts the new thread, so the PayGG call itself runs off the UI
		// thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		public void run() {
		new Thread()
		{
			public void run() {			

				Log.i(TAG,"Pay"+":price:"+price+" productId="+productId+"  userSN="+userId+"  serverId:"+serverId+"  extraParam="+extraParam);
				// userId is stored under roleid. Example: Pay(url, "gem_10", "0.99", "42", "7",
				// "100", "") gives {TPItemNO=gem_10, price=0.99, serverid=7, roleid=42,
				// goldNum=100}.
				Map<String, String> payInfo = new HashMap<String, String>();
				payInfo.put("TPItemNO", productId);
				payInfo.put("price",price);
				payInfo.put("serverid", serverId);
				payInfo.put("roleid",userId);
				payInfo.put("goldNum", goldNum);
				
				

				// A JSONException from PayGG is only printed. Pay has already returned true, and
				// nothing here reports the error to Unity.
				try {
					// receiver and payCallback are read when the thread runs, so Init must have
					// been called first or the result goes to "".
					iap.PayGG(UnityPlayer.currentActivity,payInfo, 1, extraParam,payUrl,receiver,payCallback);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.run();
			};
		}.start();
		}
		});
		
	
	return true;
	}

	
	/**
	 * Returns true right away. The posted runnable logs the arguments and builds a map in which
	 * RoleId is turned into text by concatenation.
	 */
	public static boolean PayThird(final String payUrl,final String ProductName,final int RoleId,final String Uid,final String extraParam)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run() 
			{			
				Log.i(TAG,"ProductName:"+ProductName+" RoleId="+RoleId+" Uid="+Uid+" extraParam="+extraParam);
				Map<String, String> payInfo = new HashMap<String, String>();
				payInfo.put("ProductName", ProductName );
				payInfo.put("RoleId",RoleId+"");
				payInfo.put("Uid", ""+Uid);
				payInfo.put("ExtraData", extraParam);
				
				
			}
		});
	return true;
	}
	
	/**
	 * Opens a web payment dialog on the UI thread. Its result goes to listener, so nothing returns
	 * to Unity.
	 */
	public static  void  PayDGD(final String payUrl,final String productID,final String userID,final String serverID) {		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.i(TAG,"PayDGD");
				
				Bundle params = new Bundle();
				params.putString("contentID", productID);
				// Joins user and server with an underscore; for example, userID "42" and serverID
				// "7" give "42_7".
				params.putString("extraInfo", userID + "_" + serverID);
				params.putString("notifyUrl",  payUrl);
				params.putString("successRedirectUrl","");
				params.putString("backUrl","");
				GamePayWebDialog web = new GamePayWebDialog(UnityPlayer.currentActivity, "cash.funapp.com.tw", "game-payweb/payment/payRequestWeb", params,  -1, listener);
				web.show();
				
			}
		});
	}

	/**
	 * Only logs a line; nothing is sent.
	 */
	public static void CreatNewRole( String serverId, String serverName,String roleId, String roleName, String roleLevel,String vipLevel,String balance) {

		Log.i(TAG,"send statis sendExtendDataRoleCreate");
	}
	
	/**
	 * Only logs a line; nothing is sent.
	 */
	public static void RoleLvUp(String serverId, String serverName,String roleId, String roleName, String roleLevel,String vipLevel,String balance) {

		Log.i(TAG,"Send statis sendExtendDataRoleLevelUp");
	}
	
	/**
	 * Only logs a line; nothing is sent.
	 */
	public static void SendExtendData(String serverId, String serverName,String roleId, String roleName, String roleLevel,String vipLevel,String balance) {	
		Log.i(TAG,"Send statis sendExtendData");
	}
	
	/**
	 * Only logs. It does not release iap; UnityActivity.onDestroy does that.
	 */
	public static void Dispose()
	{		
		Log.i(TAG,"begin dispose");

		
	}
	
	/**
	 * Only logs, on the UI thread.
	 */
	public static void ShowAccountCenter() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		
			
			@Override
			public void run() {
				Log.i(TAG,"ShowAccountCenter");
			
			}
		});
	}
	
	/**
	 * Always returns false and shows nothing.
	 */
	public static boolean ShowExitView() {
		return false;
		
	}
	/**
	 * Runs on the UI thread because Toast needs a Looper thread. Leading and trailing whitespace
	 * is trimmed before the text is copied.
	 */
	public static void CopyText(final String content) 
	{	
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			
			@SuppressLint("NewApi")
			@Override
			public void run() 
			{
				Log.i(TAG,"CopyText");
 
				// android.content.ClipboardManager's setText stores plain text only.
				ClipboardManager cbm = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				cbm.setText(content.trim());
				Toast.makeText(UnityPlayer.currentActivity, "複製完成！", Toast.LENGTH_SHORT).show();
				
			}
		});
	}

	/**
	 * Instance methods, unlike the rest of the static bridge. Each char is XORed with the low 16
	 * bits of key and then bit-inverted. Empty input gives "".
	 */
	public String Encrypt(String strSrc,int key)
	   {
	        if (!strSrc.isEmpty()) {
	        	int nLen = strSrc.length();
	            char[] pcRet = new char[nLen];
	            for (int i = 0; i < nLen; i++) {
	            	char b = strSrc.charAt(i);
	            	// Example: 'A' (0x41) with key 1 becomes 0x40, and then ~ gives 0xFFBF.
	            	b = (char) (b ^ key);
	                b = (char) ~b;
	                pcRet[i] = b;
	            }
	            return new  String(pcRet);
	        }
	        return "";
	}

	/**
	 * Reverses Encrypt: invert, then XOR with the same key, so Decrypt(Encrypt(s,key),key) equals s.
	 */
	public String Decrypt(String strS,int key)
	{
        if (!strS.isEmpty()) {
        	int nLength = strS.length();
            char[] pcRet = new char[nLength];
            for (int i = 0; i < nLength; i++) {
            	char b = strS.charAt(i);
            	// Example: 0xFFBF inverts to 0x0040, and XOR with key 1 gives 0x41, which is 'A'
            	// again.
            	b = (char) ~b;
            	b = (char) (b ^ key);
                pcRet[i] = b;
            }
            return new String(pcRet);
        }
        return "";
	}
	
	/**
	 * The file name is the device ID followed directly by filename, with no separator; for
	 * example, device ID "A1" and ".dat" give "A1.dat". getDeviceId needs the phone-state
	 * permission, and writing needs external-storage access.
	 */
	public static void SaveFile(byte[] aData,String filename)//创建本地存储文件
	{
		TelephonyManager phoneMgr=(TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE); 
		
		File file = new File(Environment.getExternalStorageDirectory(), phoneMgr.getDeviceId()+filename);
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		Log.i("YY", "file:" +file.getPath());
		try {
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(aData);
			bos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// On success, the flush above has already pushed the data into fos, so closing fos
			// first loses nothing; the later bos.close closes the same stream again.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}	 
    }

	/**
	 * Reads the whole file at SavePath(filename) into memory. It throws FileNotFoundException when
	 * the file is missing, and it rethrows read errors after printing them.
	 */
	public static byte[]  ReadFile(String filename) throws IOException  // 读取存储文件
	{
		TelephonyManager phoneMgr=(TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE); 
		String path = Environment.getExternalStoragePublicDirectory("") + "/" + phoneMgr.getDeviceId()+filename ;
		Log.i("YY", "file:" + path);
		File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        } else {
            // The initial capacity is the file length, so the content fits without the buffer
            // growing.
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                int buf_size = 1024;
                byte[] buffer = new byte[buf_size];
                int len = 0;
                // Copies until read returns -1. For example, a 2500-byte file may arrive as 1024,
                // 1024 and 452 bytes.
                while (-1 != (len = in.read(buffer, 0, buf_size))) {
                    bos.write(buffer, 0, len);
                }
                return bos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Closing a ByteArrayOutputStream has no effect, so the returned array is not
                // touched.
                bos.close();
            }
        }
	}
	
	/**
	 * Builds the same path that ReadFile opens, so a caller can locate the file without reading
	 * it.
	 */
	public static String SavePath(String filename)
	{

		TelephonyManager phoneMgr=(TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE); 
		return Environment.getExternalStoragePublicDirectory("") + "/" + phoneMgr.getDeviceId()+filename ;
	}
	

	/**
	 * Always 0.
	 */
	public static int ChannelID() {
		return 0;
	}
	
}
