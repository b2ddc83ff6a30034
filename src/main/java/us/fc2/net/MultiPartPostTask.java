/*
 * Sends one HTTP request with a multipart/form-data body on a background thread, using the name of
 * the given request type as the method, and passes the result to an optional listener. The
 * constructor fixes one random boundary. doInBackground sets the headers, writes one text part per
 * non-null Bundle value, then one part per non-null file Uri streamed from a content resolver,
 * then the closing delimiter, and reads the whole reply as UTF-8 text. Each caught failure and
 * each status other than 200 becomes a Response holding an exception, which onPostExecute routes
 * to onException.
 */
package us.fc2.net;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.MalformedInputException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ConnectTimeoutException;

import us.fc2.talk.Fc2Talk;
import us.fc2.talk.api.v1.Fc2TalkException;
import us.fc2.talk.api.v1.Request;
import us.fc2.talk.api.v1.Response;
import us.fc2.util.Logger;

public class MultiPartPostTask extends AsyncTask<Void, Void, Response> {

  /**
   * These are the characters the boundary is drawn from: a hyphen, an underscore, digits and
   * letters of both cases.
   */
  private static final char[] MULTIPART_CHARS =
      "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
  /* プロパティ定数 */
  private static final String CRLF = "\r\n";

  private Request.RequestType mRequestType;

  private String mUrl;

  private Bundle mParams;
  private Map<String, String> mHeaders;
  private Map<String, Uri> mFileNames;
  private String mBoundary;
  private OnCompleteListener mCompleteListener;

  public MultiPartPostTask(Request.RequestType type, String url, Map<String, String> headers,
      Bundle postParams) {
    this(type, url, headers, postParams, null);
  }

  public MultiPartPostTask(Request.RequestType type, String url, Map<String, String> headers,
      Bundle postParams, Map<String, Uri> fileNames) {
    mRequestType = type;
    mUrl = url;
    mHeaders = headers;
    mParams = postParams;
    mFileNames = fileNames;

    mBoundary = createBoundary();
  }

  public void setOnCompleteListener(OnCompleteListener listener) {
    mCompleteListener = listener;
  }

  @Override
  protected Response doInBackground(Void... params) {
    // With no URL the task returns null at once, and onPostExecute turns that into an IOException.
    if (mUrl == null) {
      return null;
    }

    Response response = null;
    HttpURLConnection connection = null;

    try {
      URL url = new URL(mUrl);
      connection = (HttpURLConnection)url.openConnection();
      connection.setRequestMethod(mRequestType.name());
      // Redirects are not followed, so a 3xx status comes back as is and, because it is not 200,
      // is reported as an HTTP error.
      connection.setInstanceFollowRedirects(false);
      connection.setDoOutput(true);
      connection.setUseCaches(false);

      if (mHeaders != null) {
        Set<String> keys = mHeaders.keySet();
        for (String name : keys) {
          connection.setRequestProperty(name, mHeaders.get(name));
        }
      }

      // This is set after the caller's headers, so it replaces any Content-Type they supplied. The
      // boundary named here has to match the one written into the body.
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
      dumpRequestHeader(connection);

      //HTTP接続
      connection.connect();

      Logger.v("* output part start");
      OutputStream os = connection.getOutputStream();

      // Each text part is preceded by CRLF because createBoundaryMessage writes no line end after
      // its value. A null value is skipped, and other values are sent as their toString text.
      if (mParams != null) {
        Set<String> parameterNames = mParams.keySet();
        for (String parameter : parameterNames) {
          Object obj = mParams.get(parameter);

          if (obj != null) {
            os.write(CRLF.getBytes());
            os.write(createBoundaryMessage(parameter, obj.toString()).getBytes());
          }
        }
      }

      if (mFileNames != null) {
        // The task holds no Context, so file parts are read through a content resolver taken from
        // a static getter.
        final ContentResolver cr = Fc2Talk.getStaticContentResolver();

        Set<String> parameterNames = mFileNames.keySet();
        for (String parameter : parameterNames) {
          Uri fileUri = mFileNames.get(parameter);
          if (fileUri != null) {
            // The last path segment becomes the filename sent in the part header; for example, a
            // path ending in /images/42 gives "42". Every file part is labelled
            // application/octet-stream.
            String fileName = fileUri.getLastPathSegment();

            os.write(
                createBoundaryFileInfo(parameter, fileName, "0", "application/octet-stream")
                    .getBytes());

            BufferedInputStream fileStream = new BufferedInputStream(cr.openInputStream(fileUri));
            try {
              // The file is copied in 1 KB chunks until read returns -1 at the end of the stream.
              // The finally block closes the file stream even when a write fails.
              byte[] buffer = new byte[1 * 1024];
              int rb = 0;

              while (true) {
                rb = fileStream.read(buffer, 0, buffer.length);
                if (rb > 0) {
                  os.write(buffer, 0, rb);
                } else {
                  break;
                }
              }
            } finally {
              fileStream.close();
            }
          }
        }
      }

      // createEndBoundary begins with CRLF, which ends the content of the last part before the
      // delimiter that carries the two trailing hyphens.
      os.write(createEndBoundary().getBytes());
      Logger.v("* output part end");

      os.flush();
      os.close();

      Logger.v("* input part start");

      int responseCode = connection.getResponseCode();
      String message = connection.getResponseMessage();

      Logger.v("* Response Code : " + responseCode);
      Logger.v("* Response Message : " + message);

      String encoding_type = connection.getContentEncoding();
      Logger.v("  Content-Encoding :" + encoding_type);

      // getInputStream throws an IOException for error statuses, so the body is then read from the
      // error stream. That stream may be null, and a null becomes an empty stream, which gives an
      // empty response text.
      InputStream strm = null;
      try {
        strm = connection.getInputStream();
      } catch (IOException e) {
        // 読めない場合はエラーストリームから読む
        strm = connection.getErrorStream();
      }

      // gzip圧縮されている場合は展開する
      if (strm == null) {
        strm = new ByteArrayInputStream(new byte[0]);
      } else if (encoding_type != null && encoding_type.equals("gzip")) {
        strm = new GZIPInputStream(strm);
      }

      // readLine drops line ends and the loop appends \n after each line, so CRLF replies come
      // back with \n and any non-empty text ends in \n.
      BufferedReader reader = new BufferedReader(new InputStreamReader(strm, "UTF-8"));
      StringBuilder buf = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        buf.append(line);
        buf.append("\n");
      }

      Logger.v("* input part end");
      Logger.v("* response: " + buf.toString());

      // Any status other than 200, including other 2xx codes, yields a Response that carries an
      // exception built with the status together with the body text.
      if (responseCode != HttpURLConnection.HTTP_OK) {
        Fc2TalkException fe = new Fc2TalkException(0, "HTTP error", responseCode);
        response = new Response(responseCode, fe, buf.toString());
      } else {
        response = new Response(responseCode, buf.toString());
      }
    } catch (Fc2TalkException e) {
      e.printStackTrace();
      response = new Response(0, e);
    } catch (MalformedInputException e) {
      e.printStackTrace();
      response = new Response(0, e);
    } catch (UnknownHostException e) {
      e.printStackTrace();
      response = new Response(0, e);
    } catch (ConnectTimeoutException e) {
      e.printStackTrace();
      response = new Response(0, e);
    } catch (final IOException e) {
      e.printStackTrace();
      response = new Response(0, e);
    } catch (final OutOfMemoryError e) {
      e.printStackTrace();
      Fc2TalkException fe = new Fc2TalkException(0, "out of memory", 1010);
      response = new Response(0, fe);
    } catch (final SecurityException e) {
      e.printStackTrace();
      response = new Response(0, e);
    } finally {
      // This runs on every exit from the try, so the connection is released after both success and
      // failure.
      if (connection != null) {
        if (mUrl.startsWith("https")) {
          ((HttpsURLConnection)connection).disconnect();
        } else {
          connection.disconnect();
        }
      }
      connection = null;
    }

    return response;
  }

  @Override
  protected void onPostExecute(Response result) {
    super.onPostExecute(result);

    // With no listener the result is dropped. A null result can come only from the missing-URL
    // return, because every other path either assigns a response or throws.
    if (mCompleteListener != null) {
      if (result == null) {
        mCompleteListener.onException(new IOException("response is null"));
      } else {
        if (result.getException() != null) {
          mCompleteListener.onException(result.getException());
        } else {
          mCompleteListener.onComplete(result);
        }
      }
    }
  }

  /**
   * A fresh Random for each task draws each character uniformly from MULTIPART_CHARS.
   */
  private String createBoundary() {
    StringBuilder sb = new StringBuilder();

    Random rand = new Random();
    int count = rand.nextInt(11) + 30; // a random size from 30 to 40
    for (int i = 0; i < count; i++) {
      sb.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
    }

    Logger.v(sb.toString());
    return sb.toString();
  }

  /**
   * Builds one text part: the delimiter line, a name header, a Content-Length header, a blank
   * line, and the raw value with no trailing CRLF. For example, key n and value abc give
   * --boundary, then Content-Disposition: form-data; name="n", then Content-Length: 3, a blank
   * line, and abc.
   */
  private String createBoundaryMessage(String key, String value) {
    StringBuilder sb = new StringBuilder();
    sb.append("--").append(mBoundary).append(CRLF);
    sb.append(String.format("Content-Disposition: form-data; name=\"%1$s\"", key)).append(CRLF);
    // The length is the value's encoded byte count, for example "abc" gives 3.
    sb.append("Content-Length: " + value.getBytes().length).append(CRLF);
    sb.append(CRLF);
    sb.append(value);

    Logger.v(sb.toString());
    return sb.toString();
  }

  /**
   * Starts with CRLF to end the previous part, then writes the delimiter, the name and filename
   * header, the type and a blank line, and the file bytes follow directly. The format takes
   * fileName as argument 1 and param as argument 2, so name gets param and filename gets fileName.
   */
  private String createBoundaryFileInfo(String param, String fileName, String contentLength,
      String contentType) {
    StringBuilder sb = new StringBuilder(CRLF);
    sb.append("--").append(mBoundary).append(CRLF);
    sb.append(String.format("Content-Disposition: form-data; name=\"%2$s\"; filename=\"%1$s\"",
        fileName,
        param));
    sb.append(CRLF);
    sb.append("Content-Type: ").append(contentType).append(CRLF);
    sb.append(CRLF);

    Logger.v(sb.toString());
    return sb.toString();
  }

  private String createEndBoundary() {
    StringBuilder sb = new StringBuilder(CRLF);
    sb.append("--").append(mBoundary).append("--").append(CRLF);
    return sb.toString();
  }

  /**
   * Logs each request header value set on the connection. It runs before connect, since
   * getRequestProperties throws IllegalStateException once the connection is connected.
   */
  private void dumpRequestHeader(URLConnection con) {
    Map<String, List<String>> mHeaders = con.getRequestProperties();
    Set<String> keys = mHeaders.keySet();

    Logger.v("[Request Headers]");
    for (String key : keys) {
      List<String> params = mHeaders.get(key);
      for (String param : params) {
        Logger.v(key + " : " + param);
      }
    }
    Logger.v("[Request Headers end]");
  }

  /**
   * Logs each response header with all of its values, one log line per value.
   */
  private void dumpResponseHeader(URLConnection con) {
    Map<String, List<String>> mHeaders = con.getHeaderFields();
    Set<String> keys = mHeaders.keySet();

    Logger.v("[Response Headers]");
    for (String key : keys) {
      List<String> params = mHeaders.get(key);
      for (String param : params) {
        Logger.v(key + " : " + param);
      }
    }
    Logger.v("[Response Headers end]");
  }
}
