/*
 * Wraps Apache HttpClient GET, DELETE, POST and PUT calls into a single Response result for the
 * API layer. Each request method builds its own client through createHttpClient, applies the
 * ten-second connect and read timeouts, and copies the given headers. It then executes the
 * request, reads the body through getContent, and shuts the client's connection manager down in a
 * finally block. A transport failure becomes a Response with code 0 and the caught exception,
 * while any status other than 200 keeps its code and body and also gets an Fc2TalkException. No
 * state is shared between calls, and isNetworkAvailable lets callers check connectivity before
 * making one.
 */
package us.fc2.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.Response;
import us.fc2.util.Logger;

/**
 * 
 * GETやPOST等の処理を行う
 *
 */
public class NetUtils {
	/*
	 * HTTPTimeout設定値
	 */
	private static final int CONNECTION_TIMEOUT = 10000;
	/**
	 * Read timeout in milliseconds (ten seconds), paired with the connect timeout above; both are
	 * applied to the client and again to each request.
	 */
	private static final int SOCKET_TIMEOUT = 10000;


	/**
	 * ネットワークが接続されているかチェック
	 * @param context
	 * @return　接続されている場合true
	 */
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager manager =
	            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when no network is active, so the null check makes
	    // that case report false instead of throwing.
	    NetworkInfo info = manager.getActiveNetworkInfo();
	    return info != null && info.isConnected();
	}

	/**
	 * サーバーからのレスポンスデータを取得
	 * @param httpEntity
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	private static String getContent(HttpEntity httpEntity) throws UnsupportedEncodingException, IllegalStateException, IOException {
		// Only a Content-Encoding value containing gzip takes the manual gunzip path; a missing
		// header or missing value falls through to EntityUtils.
		Header encoding = httpEntity.getContentEncoding();
		if(encoding != null && encoding.getValue() != null && encoding.getValue().contains("gzip")) {
			InputStreamReader reader = new InputStreamReader(new GZIPInputStream(httpEntity.getContent()), "UTF-8");
			StringBuilder sb = new StringBuilder();
			// The decoded text is read in 256-char chunks until read returns -1, and each pass
			// appends only the len chars actually filled.
			char[] buffer = new char[0x100];
			for(;;) {
				int len = reader.read(buffer);
				if(len < 0)
					break;
				sb.append(buffer, 0, len);
			}
			// Both paths trim leading and trailing whitespace before the text is stored as the
			// response JSON.
			return sb.toString().trim();
		}
		// UTF-8 is the fallback charset for EntityUtils, used when the entity's Content-Type names
		// none.
		return EntityUtils.toString(httpEntity, "UTF-8").trim();
	}

	/**
	 * httpGet用
	 * @param url アクセス先のURL
	 * @param headers リクエストHeaderにセットする値
	 * @return Response{レスポンスのJSON, ステータスコード, 例外の種類}
	 */
	public static Response doGet(Uri url, Map<String, String> headers) {
		// A new client is made for each call and shut down in the finally block, so no connections
		// or cookies carry over between requests.
		HttpClient httpClient = createHttpClient();
		HttpResponse httpResponse;
		Response response;

		HttpGet httpGet = new HttpGet(url.toString());

		// The timeouts are set on the request too, in addition to the client defaults from
		// createHttpClient.
		httpGet.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
		httpGet.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);

		// setHeader replaces any header of the same name, so each map key yields one request
		// header; a null map sends none.
		if (headers != null) {
			Set<Entry<String, String>> _headersSet = headers.entrySet();
			for (Entry<String, String> h : _headersSet) {
				httpGet.setHeader(h.getKey(), h.getValue());
			}
		}

		try {
			// On a transport failure execute throws ClientProtocolException or IOException, and
			// both return early with code 0 and the exception.
			httpResponse = httpClient.execute(httpGet);
			response = new Response(httpResponse.getStatusLine().getStatusCode());
			HttpEntity httpEntity = httpResponse.getEntity();
			if(httpEntity != null) {
				// The body has to be read here, before the finally block shuts down the connection
				// manager and releases the underlying stream.
				final String content = getContent(httpEntity);
				Logger.d("Response: " + content);
				response.setResponseJson(content);
			}
			// Only exactly 200 counts as success. For example, a 404 keeps code 404 and its body
			// but also carries an Fc2TalkException with 404, and 201 or 204 are flagged the same
			// way.
			if (response.getResponseCode() != 200) { // HttpStatus.SC_OK
				response.setException(new Fc2TalkException(0, "Error Response Received", response.getResponseCode()));
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException extends IOException, so Java requires it to be caught first;
			// both handlers return the same code-0 Response.
			return new Response(0, e);
		} catch (IOException e) {
			return new Response(0, e);
		} finally {
			// Runs on success and on both error returns, releasing the per-call client.
			httpClient.getConnectionManager().shutdown();
		}

		return response;
	}

	/**
	 * httpDelete用
	 * @param url アクセス先のURL
	 * @param headers リクエストHeaderにセットする値
	 * @return Response{レスポンスのJSON, ステータスコード, 例外の種類}
	 */
	public static Response doDelete(Uri url, Map<String, String> headers) {
		// Same sequence as doGet, but with an HTTP DELETE: fresh client, timeouts, headers,
		// execute, read body, 200 check, shutdown.
		HttpClient httpClient = createHttpClient();
		HttpResponse httpResponse;
		Response response;

		HttpDelete httpDelete = new HttpDelete(url.toString());

		httpDelete.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
		httpDelete.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);

		if (headers != null) {
			Set<Entry<String, String>> _headersSet = headers.entrySet();
			for (Entry<String, String> h : _headersSet) {
				httpDelete.setHeader(h.getKey(), h.getValue());
			}
		}

		try {
			httpResponse = httpClient.execute(httpDelete);
			response = new Response(httpResponse.getStatusLine().getStatusCode());
			HttpEntity httpEntity = httpResponse.getEntity();
			if(httpEntity != null) {
				final String content = getContent(httpEntity);
				Logger.d("Response: " + content);
				response.setResponseJson(content);
			}
			if (response.getResponseCode() != 200) { // HttpStatus.SC_OK
				response.setException(new Fc2TalkException(0, "Error Response Received", response.getResponseCode()));
			}
		} catch (ClientProtocolException e) {
			return new Response(0, e);
		} catch (IOException e) {
			return new Response(0, e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return response;
	}


	/**
	 * httpPost用
	 * @param url アクセス先のURL
	 * @param params セットするbundle パラメータ
	 * @param headers リクエストHeaderにセットする値
	 * @param encoding
	 * @return Response{レスポンスのJSON, ステータスコード, 例外の種類}
	 */
	public static Response doPost(Uri url, Bundle params, Map<String, String> headers, String encoding) {
		HttpClient httpClient = createHttpClient();
		HttpResponse httpResponse;
		Response response;
		// Every Bundle entry becomes one form field whose value is the object's toString, so an
		// int 5 is sent as "5"; a null Bundle gives an empty form body.
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		if(params != null) {
			Set<String> _paramsKeySet = params.keySet();
			Iterator<String> _paramsKeySetIterator = _paramsKeySet.iterator();
			for(Iterator<String> keySet = _paramsKeySetIterator; keySet.hasNext();) {
				String key = keySet.next();
				Object val = params.get(key);
				nvp.add(new BasicNameValuePair(key, val.toString()));
			}
		}

		try {
			// The fields are URL-encoded as UTF-8 into an application/x-www-form-urlencoded
			// entity; this constructor is what can throw UnsupportedEncodingException.
			UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(nvp, HTTP.UTF_8);

			HttpPost httpPost = new HttpPost(url.toString());
			httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
			httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
			httpPost.setEntity(encodedFormEntity);

			if (headers != null) {
				Set<Entry<String, String>> _headersSet = headers.entrySet();
				for(Entry<String, String> h : _headersSet) {
					// Each header name is written to the debug log before it is set.
					Log.d("Header", h.getKey());
					httpPost.setHeader(h.getKey(), h.getValue());
				}
			}

			httpResponse = httpClient.execute(httpPost);
			response = new Response(httpResponse.getStatusLine().getStatusCode());
			HttpEntity httpEntity = httpResponse.getEntity();
			if(httpEntity != null) {
				// Unlike doGet and doDelete, the body is stored without being logged.
				final String content = getContent(httpEntity);
				response.setResponseJson(content);
			}
			if (response.getResponseCode() != 200) { // HttpStatus.SC_OK
				response.setException(new Fc2TalkException(0, "Error Response Received", response.getResponseCode()));
			}
		} catch (UnsupportedEncodingException e) {
			return new Response(0, e);
		} catch (ClientProtocolException e) {
			return new Response(0, e);
		} catch (IOException e) {
			return new Response(0, e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return response;
	}


	/**
	 * httpPut用
	 * @param url アクセス先のURL
	 * @param params セットするbundle パラメータ
	 * @param headers リクエストHeaderにセットする値
	 * @param encoding
	 * @return Response{レスポンスのJSON, ステータスコード, 例外の種類}
	 */
	public static Response doPut(Uri url, Bundle params, Map<String, String> headers, String encoding) {
		// Mirrors doPost with HTTP PUT: Bundle values become UTF-8 form fields, headers are set
		// and logged, and the same code-0 and non-200 handling applies.
		HttpClient httpClient = createHttpClient();
		HttpResponse httpResponse;
		Response response;
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		if(params != null) {
			Set<String> _paramsKeySet = params.keySet();
			Iterator<String> _paramsKeySetIterator = _paramsKeySet.iterator();
			for(Iterator<String> keySet = _paramsKeySetIterator; keySet.hasNext();) {
				String key = keySet.next();
				Object val = params.get(key);
				nvp.add(new BasicNameValuePair(key, val.toString()));
			}
		}

		try {
			UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(nvp, HTTP.UTF_8);

			HttpPut httpPut = new HttpPut(url.toString());
			httpPut.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
			httpPut.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
			httpPut.setEntity(encodedFormEntity);

			if (headers != null) {
				Set<Entry<String, String>> _headersSet = headers.entrySet();
				for(Entry<String, String> h : _headersSet) {
					Log.d("Header", h.getKey());
					httpPut.setHeader(h.getKey(), h.getValue());
				}
			}

			httpResponse = httpClient.execute(httpPut);
			response = new Response(httpResponse.getStatusLine().getStatusCode());
			HttpEntity httpEntity = httpResponse.getEntity();
			if(httpEntity != null) {
				final String content = getContent(httpEntity);
				response.setResponseJson(content);
			}
			if (response.getResponseCode() != 200) { // HttpStatus.SC_OK
				response.setException(new Fc2TalkException(0, "Error Response Received", response.getResponseCode()));
			}
		} catch (UnsupportedEncodingException e) {
			return new Response(0, e);
		} catch (ClientProtocolException e) {
			return new Response(0, e);
		} catch (IOException e) {
			return new Response(0, e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return response;
	}

	/*
	 * DefaultHttpClient生成　タイムアウト設定を追加
	 */
	private static HttpClient createHttpClient() {
		// Default timeouts for the client; the request methods set the same values on each request
		// as well.
		DefaultHttpClient httpClient = new DefaultHttpClient(); 
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
		return httpClient;
	}
}
