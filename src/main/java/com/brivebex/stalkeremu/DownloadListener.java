/*
 * Callback pair Downloader uses to hand over a fetched stream or report failure.
 */
package com.brivebex.stalkeremu;

import java.io.InputStream;

public interface DownloadListener
{
	public void onFinished(InputStream inputStream, Object[] arrObj) throws Exception ;
	public void onError(int errCode, String error);
}
