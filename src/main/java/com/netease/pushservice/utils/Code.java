/*
 * Maps a numeric result code to a fixed English description; a code not listed gives "server error
 * " followed by the number, for example 404 gives "server error 404".
 */
package com.netease.pushservice.utils;

/**
 * 返回码说明
 */
public class Code
{
    public static String getDes(int code)
    {
        switch (code)
        {
            case 200:
                return "success";
            case 400:
                return "some users failed";
            case 440:
                return "domain has registered before";
            case 500:
                return "network is not available";
            case 510:
                return "connection is lost";
            case 520:
                return "connect to the server failed";
            case 530:
                return "service is not connected";
            case 540:
                return "send failed: persistence error";
            case 550:
                return "send failed: illegal argument";
            case 560:
                return "send failed: mqtt error";
            // Unknown codes keep their number in the text, so it is not lost.
            default:
                return "server error " + code;
        }
    }
}
