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

    public UpdateInfo getUpDateInfo() throws Exception
    {
	String path = GetServerUrl.getUrl() + "/version2.txt";
	String json;
	StringBuffer jsonBuffer = new StringBuffer();
	URL url;
	BufferedReader read = null;
	try
	{
	    url = new URL(path);
	    HttpURLConnection httpUrlConn = (HttpURLConnection) url
		    .openConnection();
	    String temp = null;
	    read = new BufferedReader(new InputStreamReader(
		    httpUrlConn.getInputStream()));
	    while ((temp = read.readLine()) != null)
	    {
		jsonBuffer.append(temp);
	    }
	} catch (Exception e)
	{
	    // 读取失败时抛出原因，不再解析空内容
	    throw e;
	} finally
	{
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
	json = jsonBuffer.toString();
	UpdateInfo updateinfo = new UpdateInfo();
	updateinfo.setVersion(json.split("&")[1]);
	updateinfo.setDescription(json.split("&")[2]);
	updateinfo.setUrl(json.split("&")[3]);
	Log.d(TAG, updateinfo.getUrl());

	return updateinfo;
    }
}
