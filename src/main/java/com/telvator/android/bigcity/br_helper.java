/*
 * Sends HTTP GET queries to a remote service and reduces each reply to a plain string. The base
 * address comes from a system property with a built-in default. Each public query method builds a
 * URL, passes it to callHTTPGET, then looks for a marker substring in the returned text.
 * callHTTPGET makes a fresh client for every call with 30 second connect and read timeouts. It
 * reads the body through convertStreamToString only when the status is 200, and appends any
 * collected error tags to the body. No state is shared between calls except the base address.
 */
package com.telvator.android.bigcity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class br_helper {
	
	/** The service's address; the system property bigcity.br_service points it elsewhere. */
	private String  BR_ServiceEnvironment = System.getProperty("bigcity.br_service", "https://sandbox.billingrevolution.com");
	
	private TrustManager[] trustAllCerts = new TrustManager[] { 
			
			new X509TrustManager() {
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
				@Override
				public void checkClientTrusted(X509Certificate[] certs,
						String authType) {
				}
				@Override
				public void checkServerTrusted(X509Certificate[] certs,
						String authType) {
				}
			} 
	};
	
	/**
	 * Both branches return the same text, so the caller always gets the raw body followed by any
	 * error tags. The request is appended to the query as given, unlike the license token below,
	 * so it must already be URL-safe.
	 */
	public String BR_ServiceAvailable_Service(String request) {
		String http_request = BR_ServiceEnvironment +  "/service_stat/?rq="+ request;
		String http_response = callHTTPGET(http_request);
		String service_response = "";

		if (http_response.contains("service_available")) {
			service_response = http_response.toString();
		} else {
			service_response = http_response.toString();
		}

		return service_response;
	}
	
	/**
	 * The result is one of two fixed labels. A failed or non-200 call yields only error text or an
	 * empty string, which gives "SCC Not Allowed" unless that text happens to contain the marker.
	 */
	public String BR_AllowSCC_Service(String request) {

		String http_request = BR_ServiceEnvironment +  "/service_stat/?rq="+ request;
		String http_response = callHTTPGET(http_request);
		String service_response = "";

		if (http_response.contains("allow_scc")) {
			service_response = "SCC Allowed";
		} else {
			service_response = "SCC Not Allowed";
		}

		return service_response;
	}	 
	
	/**
	 * The token is URL-encoded before use. The result stays "invalid_license" unless the marker
	 * appears somewhere in the body, so every failure path falls back to invalid.
	 */
	public String BR_ValidateLicenseToken_Service(String LicenseToken) {

		String http_request = BR_ServiceEnvironment + "/licensetoken/?lt=" + encodeQueryValue(LicenseToken);
		String http_response = callHTTPGET(http_request);
		String license_state = "invalid_license";

		if (http_response.contains("active_license")) {
			license_state = "active_license";
		}

		return license_state;
	}

	/**
	 * String.valueOf turns a null token into the text "null" before encoding. UTF-8 is a charset
	 * every JVM must support, so the empty-string fallback is not expected to be reached.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
			
	/**
	 * Returns the body text followed by any error tags. For example, a 200 reply whose body is the
	 * single line ok gives "ok\n". A non-200 status with no exception gives an empty string.
	 */
	private String callHTTPGET(String http_request) {
        boolean goahed         = false;
        String p_ResponseStr   = "";
        String mod_err         = "";
        HttpResponse response  = null;
 
        // create a new instance of the client http
        // and use it to make the request / response
        try {
        	HttpClient httpClient = new DefaultHttpClient();
            HttpGet request              = new HttpGet(http_request);
            HttpParams httpParameters = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
            HttpConnectionParams.setSoTimeout(httpParameters, 30000);

            response  = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {
            	goahed = true;
            }
        }
        catch (Exception e) {
        	// getMessage may be null, which yields "rs1null:".
        	mod_err = "rs1"  + e.getMessage() + ":";
        }  finally {
        	// goahed is set only after a 200 status, so response is non-null inside this block.
        	if (goahed) {
        		HttpEntity entity = null;
        
        		// receive what was returned from the server
        		try {
        			entity = response.getEntity();
        		}
        		catch (Exception e){
        			mod_err = mod_err + ":x01:"  + e.getMessage()  + ":" + e.getCause().toString();
        		}         
 
        		// Not everyone will receive a response so
        		// the below code will be wrapped in an if statement for null check
        		if(entity != null) {

        			// read the stream to build the final server response
        			InputStream instream = null;
              
        			// get the response as an InputStream
        			try {
        				instream = entity.getContent();
        			}
        			catch (IllegalStateException e){
        				mod_err = mod_err + ":rs3:"  + e.getMessage()  + ":" + e.getCause().toString();
        			}
        			catch (IOException e){
        				mod_err = mod_err + ":rs4:"  + e.getMessage()  + ":" + e.getCause().toString();
        			}
     
        			try {
        				p_ResponseStr = convertStreamToString(instream);
        				instream.close();
        			}
        			catch (IOException e) {
        				// Unlike the other handlers, this one replaces the accumulated error text
        				// with "rs5" instead of appending to it.
        				mod_err = "rs5";
        			}
        			catch (Exception e){
        				mod_err = mod_err + ":x0x:"  + e.getMessage()  + ":" + e.getCause().toString();
        			}
        		}
        	}
        }
  
        return p_ResponseStr + mod_err;
	}	
	
	// Reads the InputStream line by line into a String
	// and closes the stream afterwards
	private static String convertStreamToString(InputStream i_stream) {
		// A read or close error appends this text after whatever lines were already read. Every
		// line, including the last, gets a trailing "\n".
		String err_Mod = "error in module";
		String l_Line;
		// InputStreamReader without a charset decodes with the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(i_stream));
		StringBuilder returnValue = new StringBuilder();
 
		try {
			while ((l_Line = reader.readLine()) != null) {
				returnValue.append(l_Line + "\n");
			}
		} catch (IOException e) {
              returnValue.append(err_Mod);    	
		} finally {
			try {
				i_stream.close();
			} catch (IOException e) {
				returnValue.append(err_Mod);
			}
		}
     
		return returnValue.toString();
	}
}
