/*
 * Sorts failures into error kinds: dispatchException throws a typed exception for an unsuccessful
 * OkHttp response, and dispathAllException routes a caught exception to one of three callback
 * methods.
 */
package com.youdao.ysdk.network;

import com.squareup.okhttp.Response;

import java.io.IOException;

public class NetworkErrorDispatcher {
	
	public static void dispatchException(Response response) throws NetworkException {				
			if (!response.isSuccessful()) {
				int code = response.code();
				// A 401 or 403 becomes AuthFailureException; any other unsuccessful code, such as
				// 500, becomes ServerErrorException.
				if (code == 401 || code == 403) {
					throw new AuthFailureException(response);
				}
				throw new ServerErrorException(response);
			}
	}

    /**
     * Rethrows the exception so the catch clauses sort it by type, checking IOException, then
     * NetworkException, then anything else; a null argument makes it return silently.
     */
    public static void dispathAllException(Exception exception,
                                           OnErrorCallBack onErrorCallBack) {
    	if (exception == null || onErrorCallBack == null)
    		 {
    	    return;
    	  }
    	try {
    		throw exception;
    	} catch (IOException e){
    		onErrorCallBack.onConnectError(e);
    	} catch (NetworkException e){
    		onErrorCallBack.onResponseFailedError(e);
    	} catch (Exception e){
    		onErrorCallBack.onUnexpectedError(e);
    	}
    }
    
	/**
	 * 如果遇到异常的回调
	 */
	public interface OnErrorCallBack {
		/**
		 * 在内部错误时候的回调方法
		 * @param exception 错误异常
		 */
		public void onUnexpectedError(Exception exception);		
		/**
		 * 在网络出现问题回调
		 * @param exception
		 */
		public void onResponseFailedError(NetworkException exception);
		/**
		 * 在网络链接出现问题回调
		 * @param exception
		 */
		public void onConnectError(IOException exception);
	}
}
