/*
 * Downloads a text file from the update server and parses it into an UpdateInfo. getUpdateInfo
 * reads the whole response into one string, then splits it on "&". Network and parsing errors
 * propagate to the caller.
 */
package com.melvolia;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 获取更新信息类
 */
public class UpdateInfoService
{
    private static final String TAG = "UpdateInfoService";

    public UpdateInfoService(Context context)
    {
    }

    public UpdateInfo getUpdateInfo() throws Exception
    {
	String path = GetServerUrl.getUrl() + "/version2.txt";
	String text;
	StringBuffer textBuffer = new StringBuffer();
	URL url;
	BufferedReader read = null;
	try
	{
	    url = new URL(path);
	    HttpURLConnection httpUrlConn = (HttpURLConnection) url
		    .openConnection();
	    String line = null;
	    read = new BufferedReader(new InputStreamReader(
		    httpUrlConn.getInputStream()));
	    // readLine strips line breaks, so lines are joined with no separator.
	    while ((line = read.readLine()) != null)
	    {
		textBuffer.append(line);
	    }
	} finally
	{
	    // The reader is closed in finally even when reading fails; a failure to close is only
	    // printed.
	    if (read != null)
	    {
		try
		{
		    read.close();
		} catch (Exception e)
		{
		    e.printStackTrace();
		}
	    }
	}
	// 以 & 分隔的字段：版本、描述、下载地址
	text = textBuffer.toString();
	UpdateInfo updateinfo = new UpdateInfo();
	// Index 0 is never read; "x&1.2&notes&link" gives version "1.2". Fewer than four fields throws
	// ArrayIndexOutOfBoundsException.
	updateinfo.setVersion(text.split("&")[1]);
	updateinfo.setDescription(text.split("&")[2]);
	updateinfo.setUrl(text.split("&")[3]);
	Log.d(TAG, updateinfo.getUrl());

	return updateinfo;
    }
}
