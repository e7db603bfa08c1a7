/*
 * Static helpers that send HTTP requests and return a WebHelperResponse carrying IsOk, IsError,
 * ResponseText and ErrMsg. The form-post methods (postJson, postXml, postString and both postData
 * overloads) and postSSLData build an Apache HttpPost with a UTF-8 form body. They apply
 * AppHelper.LongTime as both the connect and read timeout and reuse one cookie store shared by
 * every call in the process. On status 200 each of them decodes the body through
 * receiveJsonString, which detects gzip and picks a charset. GetSSLHttps uses HttpsURLConnection
 * instead, and getData issues a bare GET with no timeouts or cookies.
 */
package com.dralavia;

import android.annotation.SuppressLint;
import android.util.Log;

import com.dralavia.common.AppHelper;
import com.dralavia.common.HttpClientEx;
import com.dralavia.common.TrustManagerHepler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class WebHepler {

	/**
	 * Null until the first 200 response from a post method, then replaced after each 200 so later
	 * posts send the cookies received so far; neither getData nor GetSSLHttps reads or writes it.
	 */
	private static CookieStore cookieStore = null;
	
	/**
	 * Sends the JSON text as the single form field "sc".
	 */
	public static WebHelperResponse postJson(String url,String jsondata) {						
		return postData(url,jsondata,"sc");
	}
	
	/**
	 * Sends the XML text as the single form field "xmldata".
	 */
	public static WebHelperResponse postXml(String url,String xmldata) {
		return postData(url,xmldata,"xmldata");
	}
	
	/**
	 * Passing null data makes postData send a POST with no body at all.
	 */
	public static WebHelperResponse postString(String url ) {
		return postData(url,null,null);
	}
	
	/**
	 * Writes Parameter as the raw request body and joins the response lines without their line
	 * breaks, so "a\nb" comes back as "ab". A null Parameter throws NullPointerException from the
	 * getBytes call, which runs before the try and is not caught. Any exception inside the try
	 * yields IsError with a fixed message.
	 */
	@SuppressLint("TrulyRandom")
	public static WebHelperResponse GetSSLHttps( String httpsurl ,String Parameter) {			
		
		WebHelperResponse m_response = new WebHelperResponse();
		m_response.IsOk=false;
		m_response.IsError=false;
		// getBytes uses the platform default charset, and Content-Length below is taken from this
		// same array so the two always agree.
		byte[] entitydata=Parameter.getBytes();
		try  
        {  
			SSLContext sc;
			sc = SSLContext.getInstance("TLS");
			// 初始化  
	        sc.init(null, new TrustManager[] { new TrustManagerHepler(null) },new java.security.SecureRandom());  
	        
	        // These setters change the process-wide defaults, so every HttpsURLConnection opened
	        // later in the app also gets this socket factory and MyHostnameVerifier.
	        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory()); 
	        HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
            
            URL url = new URL(httpsurl);  
            HttpsURLConnection conn= (HttpsURLConnection) url.openConnection();  
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Content-Length", String.valueOf(entitydata.length));
            conn.setDoOutput(true); 
     		conn.setDoInput(true);
     		conn.connect();
			
			OutputStream outStream=conn.getOutputStream();
			outStream.write(entitydata);
			outStream.flush();
			outStream.close();
     		
     		// Read without an explicit charset, so the reader uses the platform default.
     		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer sb=  new StringBuffer();
			String line= null;
			while((line=br.readLine()) != null){
				sb.append(line);   
			}
            
            m_response.IsError=false;
            m_response.IsOk=true;
            m_response.ResponseText= sb.toString();
			
        } catch(Exception e)  
        {  
        	System.out.println("ClientProtocolException:" + e.toString());
			e.printStackTrace();
			m_response.IsError=true;
			m_response.IsOk=false;
			m_response.ErrMsg="错误:服务器未能提供服务!";
        }
		return m_response;
        
	}
	
	/**
	 * para is used only when data is non-null. For example, postData(u, "x", "sc") sends the body
	 * sc=x URL-encoded as UTF-8.
	 */
	public static WebHelperResponse postData(String url,String data,String para) {		
			
		WebHelperResponse m_response = new WebHelperResponse();
		m_response.IsOk=false;
		m_response.IsError=false;
		try {
			HttpPost httpRequest =new HttpPost(url);			
				
			// 使用NameValuePair来保存要传递的Post参数
			if(data!=null){
				List<NameValuePair> params = new ArrayList<NameValuePair>(); 
				params.add(new BasicNameValuePair(para,data)); //要传递的参数 		
			    
				//添加参数
				httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			}
		
			//发送请求
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			// The same value is used for the connect and socket timeouts, so a stalled read waits
			// as long as a stalled connect.
			defaultHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,AppHelper.LongTime);
			defaultHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,AppHelper.LongTime);
			
			// Reusing the stored cookies lets a session started by an earlier call continue on
			// this new client.
			if(cookieStore!=null)
				defaultHttpClient.setCookieStore(cookieStore);
			HttpResponse httpResponse = defaultHttpClient.execute(httpRequest);
			
			int responsestatuscode =httpResponse.getStatusLine().getStatusCode();			
			// Only 200 counts as success. Other 2xx codes, such as 204, fall into the generic
			// error branch.
			if(responsestatuscode == 200){
				//得到返回的字符串 
				String result= receiveJsonString(httpResponse );
				// The store is captured only on success, so cookies set by a 404 or 500 response
				// are dropped.
				cookieStore= defaultHttpClient.getCookieStore();
				m_response.IsError=false;
				m_response.IsOk=true;
				m_response.ResponseText=result;
			
			}
			else if(responsestatuscode == 404){
				m_response.IsError=true;
				m_response.IsOk=false;	
				Log.v("warning", "404:page not found."); 
				m_response.ErrMsg="不存在此服务,请检查服务器地址配置";
			}
			else{
				m_response.IsError=true;
				m_response.IsOk=false;
				Log.v("error","error,responsestatuscode:" + responsestatuscode);
				m_response.ErrMsg="服务异常";
			}
		}
		catch(SocketTimeoutException e){
			// This catch must stay before the IOException one because SocketTimeoutException is
			// its subclass; it lets a timeout get its own connection-error message. Runtime
			// exceptions are not caught and reach the caller.
			e.printStackTrace();
			Log.v("error", "ClientProtocolException:" + e.toString());
			m_response.IsError=true;
			m_response.IsOk=false;
			m_response.ErrMsg="连接异常:未能连接到服务器";
		} catch (IOException e) {
			e.printStackTrace();
			Log.v("error", "ClientProtocolException:" + e.toString());
			m_response.IsError=true;
			m_response.IsOk=false;
			m_response.ErrMsg="异常:服务器未能提供服务";
		}
		return m_response;
	}

	/**
	 * Same flow as the single-field postData, but the caller supplies every form pair; a null list
	 * sends an empty POST.
	 */
	public static WebHelperResponse postData(String url,List<NameValuePair> params) {		
			
		WebHelperResponse m_response = new WebHelperResponse();
		m_response.IsOk=false;
		m_response.IsError=false;
		try {
			HttpPost httpRequest =new HttpPost(url);			
				
			// 使用NameValuePair来保存要传递的Post参数
			
			if(params!=null){				
				//添加参数
				httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			}
		
			//发送请求
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			defaultHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,AppHelper.LongTime);
			defaultHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,AppHelper.LongTime);			
			if(cookieStore!=null)
				defaultHttpClient.setCookieStore(cookieStore);
			HttpResponse httpResponse = defaultHttpClient.execute(httpRequest);
			int responsestatuscode =httpResponse.getStatusLine().getStatusCode();					
			if(responsestatuscode == 200){
				//得到返回的字符串 
				String result= receiveJsonString(httpResponse );
				cookieStore= defaultHttpClient.getCookieStore();
				m_response.IsError=false;
				m_response.IsOk=true;
				m_response.ResponseText=result;
			}
			else if(responsestatuscode == 404){
				m_response.IsError=true;
				m_response.IsOk=false;
				
				Log.v("warning", "404:page not found."); 
				m_response.ErrMsg="不存在此服务,请检查服务器地址配置";
			}
			else{
				m_response.IsError=true;
				m_response.IsOk=false;
				Log.v("error","error,responsestatuscode:" + responsestatuscode);
				m_response.ErrMsg="服务出错";
			}
		} 
		catch(SocketTimeoutException e){
			Log.v("error", "ClientProtocolException:" + e.toString());
			e.printStackTrace();
			m_response.IsError=true;
			m_response.IsOk=false;
			m_response.ErrMsg="连接错误:未能连接到服务器!";
		} 
		catch (IOException e) {
			e.printStackTrace();
			Log.v("error", "ClientProtocolException:" + e.toString());
			m_response.IsError=true;
			m_response.IsOk=false;
			m_response.ErrMsg="错误:服务器未能提供服务!";
		}
		return m_response;
	}
	
	/**
	 * Identical to the list-based postData, except that the client comes from
	 * HttpClientEx.getNewHttpClient() instead of a plain DefaultHttpClient.
	 */
	public static WebHelperResponse postSSLData(String url,List<NameValuePair> params) {		
		
		WebHelperResponse m_response = new WebHelperResponse();
		m_response.IsOk=false;
		m_response.IsError=false;
		try {
			HttpPost httpRequest =new HttpPost(url);							
			if(params!=null){				
				//添加参数
				httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			}		
			//发送请求
			DefaultHttpClient defaultHttpClient = HttpClientEx.getNewHttpClient();
			// The timeouts are set on the returned client's params, overriding whatever the
			// factory configured.
			defaultHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,AppHelper.LongTime);
			defaultHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,AppHelper.LongTime);			
			if(cookieStore!=null)
				defaultHttpClient.setCookieStore(cookieStore);
			HttpResponse httpResponse = defaultHttpClient.execute(httpRequest);
			int responsestatuscode =httpResponse.getStatusLine().getStatusCode();					
			if(responsestatuscode == 200){
				//得到返回的字符串 
				String result= receiveJsonString(httpResponse );
				cookieStore= defaultHttpClient.getCookieStore();
				m_response.IsError=false;
				m_response.IsOk=true;
				m_response.ResponseText=result;
			}
			else if(responsestatuscode == 404){
				m_response.IsError=true;
				m_response.IsOk=false;				
				Log.v("warning", "404:page not found."); 
				m_response.ErrMsg="不存在此服务,请检查服务器地址配置";
			}
			else{
				m_response.IsError=true;
				m_response.IsOk=false;
				Log.v("error","error,responsestatuscode:" + responsestatuscode);
				m_response.ErrMsg="服务出错";
			}
		} 
		catch(SocketTimeoutException e){
			e.printStackTrace();
			Log.v("error", "ClientProtocolException:" + e.toString());
			m_response.IsError=true;
			m_response.IsOk=false;
			m_response.ErrMsg="连接错误:未能连接到服务器!";
		} 
		catch (IOException e) {
			e.printStackTrace();
			Log.v("error", "ClientProtocolException:" + e.toString());
			m_response.IsError=true;
			m_response.IsOk=false;
			m_response.ErrMsg="错误:服务器未能提供服务!";
		}
		return m_response;
	}
	
	public static WebHelperResponse getData(String url )
	{				
		WebHelperResponse m_response = new WebHelperResponse();
		HttpGet httpRequest =new HttpGet(url);
		try{
			// Uses a fresh client with library-default timeouts and no shared cookies, and it
			// never updates cookieStore.
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			int responsestatuscode =httpResponse.getStatusLine().getStatusCode();					
			if(responsestatuscode == 200){
				// The body is decoded by EntityUtils rather than receiveJsonString, so gzip is not
				// unwrapped here.
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				m_response.IsError=false;
				m_response.IsOk=true;
				m_response.ResponseText=strResult;
			}
			else{
				m_response.IsError=true;
				m_response.IsOk=false;
				System.out.println("error,responsestatuscode:" + responsestatuscode);
				m_response.ErrMsg="服务出错";
			}
		}
		catch(Exception e){
			e.printStackTrace();
			m_response.IsError=true;
			m_response.IsOk=false;
			m_response.ErrMsg="错误:服务器未能提供服务!";
		}
		return m_response;
	}
	
	/**
	 * 接收数据 
	 */
	public static String receiveJsonString(HttpResponse httpResponse ){
				
		// Peeks at the first two bytes to choose a decoder. Gzip bodies are decoded as GBK after
		// inflating, and all others are read as UTF-8. On any failure it returns a JSON-like
		// string whose message field holds the exception message instead of throwing.
		InputStream ins=null;
		BufferedInputStream bins=null;
		GZIPInputStream unzipStream = null;
		InputStreamReader inputStream=null;
		String jsondata="";
		try{
			ins=httpResponse.getEntity().getContent();
			bins=new BufferedInputStream(ins);
			
			// Marking with a limit of 2 lets reset() rewind after the two-byte peek, so the
			// decoder sees the stream from its first byte.
			bins.mark(2);
			
			byte[] header = new byte[2];
			
		    int result = bins.read(header);
		    bins.reset();
		    
		    // With a one-byte body, header[1] stays 0, so the value cannot equal 0x1f8b. An empty
		    // body gives result -1, and the stream is read as UTF-8, producing an empty string.
		    int headerData = getShort(header);
		    //Gzip流 的前两个字节是 0x1f8b
		    if (result != -1 && headerData == 0x1f8b) {
		            
		    	unzipStream = new GZIPInputStream(bins);
		    	inputStream = new InputStreamReader(unzipStream,"GBK");
		    }
		    else{
		    	inputStream = new InputStreamReader(bins,"utf-8");
		    }
		   
			char buf[]=new char[100];
			StringBuffer strbuf= new StringBuffer();
			int length=0;
			// Reads in 100-char chunks until read returns -1; a zero-length read would also end
			// the loop.
			while((length=inputStream.read(buf))>0){
				strbuf.append(buf,0,length);
			}
			jsondata=strbuf.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();	
			Log.v("error", e.getMessage());
			jsondata="{success:'false',message:'" + e.getMessage() + "'}";
		}
		finally {
			try {			
				if (bins != null)
					bins.close();
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return jsondata;
	}

	
	/**
	 * Combines two bytes big-endian. For 0x1f and 0x8b it gives 0x1f00 | 0x8b = 0x1f8b. The & 0xff
	 * keeps a negative second byte from sign-extending; a negative first byte still yields a
	 * negative result.
	 */
	private static int getShort(byte[] data){
	    return (data[0]<<8)|(data[1]&0xff);
	}
	
	/**
	 * The platform verifier is fetched when this class is first initialized. GetSSLHttps creates
	 * an instance before calling the default setter, so the field holds the verifier that was
	 * installed before that.
	 */
	public static class MyHostnameVerifier implements HostnameVerifier
    {
        // 系统默认的主机名校验（在本类装为默认之前取得）
        private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
  
        /**
         * Gives the same answer as that captured verifier for every host.
         */
        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            return platformVerifier.verify(hostname, session);
        }
    }
		
}
