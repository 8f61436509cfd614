/*
 * Test screen that, when one view is clicked, reads ur.txt from the public external storage root
 * into memory with toByteArray and logs its byte count. SaveFile writes bytes to ur.txt in the
 * external storage directory through createFileWithByte, removing any earlier file first.
 * toByteArray is static and takes a full path, so it does not depend on this activity.
 */
package net.mellalor.qysg2d;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.facebook.core.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abc_action_bar_title_item);

		View view = findViewById(R.dimen.abc_alert_dialog_button_bar_height);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				byte data[] = null;
				try {
					data = toByteArray(Environment.getExternalStoragePublicDirectory("")+"/ur.txt");
				} catch (IOException e) {
					e.printStackTrace();
				}
				// data stays null if reading failed, so this line then throws.
				Log.i("YY", ""+data.length);
			}
		});
	}
	
	/**
	 * Always writes to the fixed name ur.txt; no file name is taken from the caller.
	 */
	public void SaveFile(byte[] aData)//创建本地存储文件
	{
		 createFileWithByte(aData);
	}
	
	/**
	 * Write failures are printed and swallowed, so SaveFile returns normally either way.
	 */
	private void createFileWithByte(byte[] bytes) {
	     
	      File file = new File(Environment.getExternalStorageDirectory(), "ur.txt");//储存到SD卡中
	      FileOutputStream fos = null;
	      BufferedOutputStream bos = null;
	       Log.i("YY", "file:" +file.getPath());
	       try {
	          // Delete any existing file
	          if (file.exists()) {
	             file.delete();
	      
	          }
	 
	          // Write the bytes in file
	          file.createNewFile();
	          fos = new FileOutputStream(file);
	          bos = new BufferedOutputStream(fos);
	          bos.write(bytes);
	          bos.flush();
	 
	       }catch (Exception e) {
	          e.printStackTrace();
	       } finally {	           
	          if (fos != null) {
	             try {
	                fos.close();
	             } catch (IOException ie) {
	               ie.printStackTrace();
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
	 * 从文件中读取数据
	 * @param filename 文件路径
	 */
	 public static byte[] toByteArray(String filename) throws IOException {
	  
	  // Unlike SDK.ReadFile, this takes a full path rather than a name prefixed with the device
	  // ID.
	  File f = new File(filename);
	  if (!f.exists()) {
	            throw new FileNotFoundException(filename);
	        }
	  
	  // The initial capacity is the file length, so the content fits without the buffer growing.
	  ByteArrayOutputStream bos = new ByteArrayOutputStream((int) f.length());
	  BufferedInputStream in = null;
	  try {
	            in = new BufferedInputStream(new FileInputStream(f));
	            int buf_size = 1024;
	            byte[] buffer = new byte[buf_size];
	            int len = 0;
	            // Copies until read returns -1; a 2500-byte file may arrive as 1024, 1024 and 452
	            // bytes.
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
	            // Closing a ByteArrayOutputStream has no effect on the array already returned.
	            bos.close();
	       }
	  }
	 
	 
	 /**
	  * Only logs payment success or failure, the same as SDK.listener.
	  */
	 public GamePayWebDialog.OnCompleteListener listener = new GamePayWebDialog.OnCompleteListener() {

			@Override
			public void onSuccess(String orderNo, String amount, int gamecoin) {
				// 交易成功返回
				Log.i("SDK", "onSuccess");
			}

			@Override
			public void onFail(String errorString) {
				// 交易失败返回
				Log.i("SDK", "onFail");
			}
		};
	
	
}
