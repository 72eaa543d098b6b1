/*
 * Holds the update server's base address behind a static getter.
 */
package com.melvolia;

public class GetServerUrl
{
    static String url = "https://www.update-server.example:8080/englishbook";

    public static String getUrl()
    {
	return url;
    }
}
