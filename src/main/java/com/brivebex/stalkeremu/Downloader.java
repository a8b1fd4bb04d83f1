/*
 * Runnable that prepares a Looper, opens url with URL.getContent, hands the stream and the
 * caller's arrObj to the listener, then closes the stream. Any failure, including one thrown by
 * onFinished or a content object that is not a stream, reaches onError with code 1 and the
 * exception message.
 */
package com.brivebex.stalkeremu;

import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

public class Downloader implements Runnable
{
	String url;
	DownloadListener listener;
	Object[] arrObj;
	
	public Downloader(String url, DownloadListener listener, Object[] arrObj)
	{
		this.url = url;
		this.listener = listener;
		this.arrObj = arrObj;
		
	}
	@Override
	public void run()
	{
		try
		{
			Looper.prepare();
			URL mUrl = new URL(url);
			InputStream in = (InputStream) mUrl.getContent();

			try
			{
				if (listener != null)
				{
					listener.onFinished(in, arrObj);
				}
			} finally
			{
				in.close();
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			
			if(listener != null)
			{
				listener.onError(1, e.getMessage());
			}
		}
	}

}
