/*
 * Loads images for ImageViews from three sources in turn: an in-memory map of soft references
 * keyed by URL, a file on external storage named after the URL's last segment, and the network.
 * loadBitmap returns a bitmap at once on a hit in the first two. Otherwise it returns null and
 * starts a thread that downloads the image, caches it, posts it through a Handler to
 * ImageCallBack.imageLoad, and saves it as a file. Nothing loads without an SD card.
 */
package com.solrevan.driverapp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.solrevan.driverapp.MyConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncBitmapLoader {

	/**
	 * Soft references let the VM reclaim cached bitmaps under memory pressure, so a key can
	 * outlive its bitmap.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache = null;

	public AsyncBitmapLoader() {
		// Worker threads write to the cache while the UI thread reads it.
		this.imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	}

	@SuppressWarnings("deprecation")
	public Bitmap loadBitmap(final ImageView imageView, final String imageURL,
			final ImageCallBack imageCallBack) {
		//先判断HashMap中是否存在以URL生成的SoftReference，有且未被回收的话直接返回该对象引用的Bitmap对象。
		//若HashMap中无该URL，判断sdcard相应目录下是否存在以URL最后部分命名的图片文件，有的话直接返回该文件decode后的Bitmap对象。
		//否则重新从网络获取该图片，将Bitmap对象放入HashMap中，并将该图片以其URL的最后部分命名保存到sdcard的相应目录。
		Bitmap bitmap = null;
		if (!StaticTools.isHavedSDcard()) {
			return null;
		}
		else {
			// A key whose bitmap was reclaimed skips the file check and downloads again; only a
			// missing key checks the file first.
			if(imageCache.containsKey(imageURL)){
				SoftReference<Bitmap> softReference = imageCache.get(imageURL);
				bitmap = softReference.get();
				if (null != bitmap) {
					return bitmap;
				}
			} else {
				if(StaticTools.isHavedSDcard()){
					final String bitmapName = getPicNameFromURL(imageURL);
					// A file hit is decoded and returned without being added to the memory cache.
					if(isExists(imageURL)){
						String picPath = MyConstants.RootPath+bitmapName;                           
						return BitmapFactory.decodeFile(picPath);
					}
				}
			}
			/**
			 * 初始化handler
			 */
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					imageCallBack.imageLoad(imageView, (Bitmap) msg.obj);
				}
			};
			
			new Thread(){
				public void run() {
					InputStream is = getStreamFromURL(imageURL);
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					/**
					 * 将图片加入HashMap
					 */
					imageCache.put(imageURL, new SoftReference<Bitmap>(bitmap));
					// The callback fires even with a null bitmap, so it must handle a failed
					// download.
					Message msg = handler.obtainMessage(0, bitmap);
					handler.sendMessage(msg);
					// A failed download leaves no file behind, so a later load fetches it again.
					if (bitmap == null) {
						return;
					}
					File file = new File(MyConstants.RootPath);
					if(!file.exists()){									//判断是否存在该目录
						file.mkdirs();
					}
					// The name is the text after the last slash, so ".../img/a.jpg" is saved as
					// "a.jpg".
					File mypicfile=new File(MyConstants.RootPath+imageURL.substring(imageURL.lastIndexOf("/")+1));
					if(!mypicfile.exists()){											//取得该图片的名字，判断是否存在。
						try {
							mypicfile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					try {
						FileOutputStream fos = new FileOutputStream(mypicfile);
						// Re-encoded as JPEG at quality 100 whatever the source format or file
						// extension.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);				//保存图片
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}catch (NullPointerException e) {
						e.printStackTrace();
					}
				};
			}.start();
			
		}
		return null;
	}

	public InputStream getStreamFromURL(String imgUrl) {
		try {
			URL url = new URL(imgUrl);
			HttpURLConnection httpConn = (HttpURLConnection) url
					.openConnection();
			httpConn.connect();
			if (httpConn.getResponseCode() == 200) {
				// An empty body yields null, like a non-200 response; an unknown length (-1), as
				// with a chunked reply, is read.
				if (httpConn.getContentLength() != 0) {
					return httpConn.getInputStream();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取缓存文件大小（）
	 * 
	 * @param path
	 * @return
	 */
	public int getInSampleSize(String path) {
		File file = new File(path);
		// Integer division truncates to whole kilobytes before tripling: 10240 bytes gives 30,
		// 1500 bytes gives 3, a missing file gives 0.
		return (int) (file.length() / 1024 * 3);
	}

	/**
	 * 从地址中截取名字
	 */
	private String getPicNameFromURL(String imgurl) {
		String[] strs = imgurl.split("/");
		return strs[strs.length - 1];
	}

	/**
	 * 判断相应目录下是否存在该文件
	 * @param url
	 * @return
	 */
	private boolean isExists(String url){
		File dir = new File("/sdcard/bangni");
		boolean isExist=false;
		// list() returns null for a missing or unreadable directory; the placeholder keeps the
		// loop working and matches only a name "0".
		String picnames[]= dir.list();
		if(picnames == null)
			picnames=new String[]{"0"};
		String picname = getPicNameFromURL(url);
		for(int i = 0; i < picnames.length;i++){
			String pic = picnames[i];
			if(pic.equals(picname)){
				isExist = true;
				break;
			}
		}
		return isExist;
	}
	
	
	public interface ImageCallBack {
		public void imageLoad(ImageView imageView, Bitmap bitmap);
	}
}
