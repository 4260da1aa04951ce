/*
 * Issues HTTPS requests through HttpURLConnection and also serves as the TLS trust manager and
 * hostname verifier installed on each connection, with both checks delegated to the platform
 * defaults. askWebservice sends a form body. On a 200 reply that carries Set-Cookie, it replaces
 * the static cookie list and publishes the session id to VerifyParams and GlobalParams.
 * askWebserviceForGet and askWebserviceForBytes then send the first stored cookie, so the login
 * call must come before them for them to carry a session. Only a 200 reply has its body read.
 */
package com.galsavo.remote.vpn;

import com.galsavo.remote.global.GlobalParams;
import com.galsavo.remote.utils.net.VerifyParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class SSLUtils implements HostnameVerifier, X509TrustManager
{
  private static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

  /**
   * Shared by every instance and filled from the Set-Cookie values of the last 200 login reply, in
   * header order; the GET methods send only its first entry.
   */
  public static List<String> cookies = new ArrayList<String>();
  /**
   * Holds just the cookie value, without name or attributes, taken from the first Set-Cookie
   * entry.
   */
  public String sessionId;

  private static String cookieContent;
  /**
   * Static, so every instance shares the last askWebserviceForGet body; that method sets it to
   * null first, so a non-200 reply leaves null.
   */
  private static String result;

  /**
   * Returns the body of a 200 reply decoded as UTF-8, or an empty string for any other status,
   * redirects included, since they are not followed. The URL must be https, or the cast to
   * HttpsURLConnection fails.
   */
  public String askWebservice(URL url, String method, String content, int flag) throws IOException, NoSuchAlgorithmException, KeyManagementException
  {
    // Holds the whole body; put throws BufferOverflowException once a reply passes 128 KiB (131072
    // bytes).
    ByteBuffer byteBuffer = ByteBuffer.allocate(1024 * 128);
    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
    httpConn.setAllowUserInteraction(true);
    httpConn.setConnectTimeout(1000 * 10);
    httpConn.setDoInput(true);
    httpConn.setDoOutput(true);
    httpConn.setInstanceFollowRedirects(false);
    httpConn.setRequestMethod(method);
    httpConn.setRequestProperty("Content-type", CONTENT_TYPE_FORM);
    httpConn.setRequestProperty("Accept-Encoding", "deflate");
    SSLContext ctx = SSLContext.getInstance("SSL");
    // Passing this object as the only trust manager routes certificate checks to
    // checkServerTrusted below.
    ctx.init(null, new TrustManager[]{this}, null);
    SSLSocketFactory ssf = ctx.getSocketFactory();

    HttpsURLConnection httpsConn = (HttpsURLConnection) httpConn;
    httpsConn.setSSLSocketFactory(ssf);
    httpsConn.setHostnameVerifier(this);
    httpConn.connect();
    // A null content sends no request body at all.
    if (content != null)
    {
      OutputStreamWriter out = new OutputStreamWriter(httpConn.getOutputStream());
      out.write(content);
      out.flush();
      out.close();
      try
      {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
        ByteArrayInputStream input = new ByteArrayInputStream(content.getBytes());
        builder.parse(input);
      }
      catch (Exception e)
      {
      }
    }
    int respCode = httpConn.getResponseCode();
    StringBuilder sb = new StringBuilder();
    sb.append("\tResponse code: ").append(respCode).append("\n");
    sb.append("\tResponse message: ").append(httpConn.getResponseMessage()).append("\n");
    sb.append("\tContent type: ").append(httpConn.getContentType());
    if (respCode == 200)
    {
      Map<String, List<String>> headerFields = httpConn.getHeaderFields();
      List<String> cookiesHeader = headerFields.get("Set-Cookie");
      if (cookiesHeader != null)
      {
        Iterator<String> iter = cookiesHeader.iterator();
        StringBuilder cookieContent = new StringBuilder();
        // Cleared only when the reply has Set-Cookie, so a 200 reply without it keeps the earlier
        // cookies.
        cookies.clear();
        while (iter.hasNext())
        {
          cookies.add(iter.next());
        }

        SSLUtils.cookieContent = cookieContent.toString();
        // Example: 'SESSIONID=abc; Path=/' split on '=' gives 'abc; Path' at index 1, and
        // splitting that on ';' gives 'abc'. A first cookie with no '=' throws
        // ArrayIndexOutOfBoundsException.
        sessionId = cookies.get(0).split("=")[1].trim();
        sessionId = sessionId.split(";")[0].trim();
        VerifyParams.getInstance().sessionId = sessionId;
        GlobalParams.sessionId = sessionId;
      }
      InputStream in = httpConn.getInputStream();
      int ch;
      for (ch = in.read(); (ch != -1); ch = in.read())
      {
        byteBuffer.put((byte) ch);
      }
      in.close();
    }
    // Only the bytes up to position are decoded, so a non-200 reply yields an empty string.
    return new String(byteBuffer.array(), 0, byteBuffer.position(), "utf-8");
  }

  /**
   * Uses the same TLS setup as askWebservice but sends no request body. Returns the UTF-8 body of
   * a 200 reply, or null otherwise.
   */
  public String askWebserviceForGet(URL url, String method) throws IOException, NoSuchAlgorithmException, KeyManagementException
  {
    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
    httpConn.setAllowUserInteraction(true);
    httpConn.setConnectTimeout(1000 * 10);
    httpConn.setDoInput(true);
    httpConn.setInstanceFollowRedirects(false);
    httpConn.setRequestMethod(method);
    httpConn.setRequestProperty("Accept-Encoding", "deflate");
    if (cookies.size() > 0)
    {
      // Sends the whole first stored cookie, name included, and stores that whole string in
      // GlobalParams.sessionId, whereas askWebservice stores only the value.
      httpConn.setRequestProperty("Cookie", cookies.get(0));
      GlobalParams.sessionId = cookies.get(0);
    }

    SSLContext ctx = SSLContext.getInstance("SSL");
    ctx.init(null, new TrustManager[]{this}, null);
    SSLSocketFactory ssf = ctx.getSocketFactory();

    HttpsURLConnection httpsConn = (HttpsURLConnection) httpConn;
    httpsConn.setSSLSocketFactory(ssf);
    httpsConn.setHostnameVerifier(this);
    httpConn.connect();
    int respCode = httpConn.getResponseCode();
    StringBuilder sb = new StringBuilder();
    sb.append("\tResponse code: ").append(respCode).append("\n");
    sb.append("\tResponse message: ").append(httpConn.getResponseMessage()).append("\n");
    sb.append("\tContent type: ").append(httpConn.getContentType());
    result = null;
    if (respCode == 200)
    {
      InputStream in = httpConn.getInputStream();
      int ch;
      // Grows as needed, so this body has no size cap, unlike the fixed buffers in the other two
      // methods.
      ByteArrayOutputStream sb2 = new ByteArrayOutputStream();
      for (ch = in.read(); (ch != -1); ch = in.read())
      {
        sb2.write(ch);
      }
      result = sb2.toString("utf-8");
      in.close();
    }
    return result;
  }

  /**
   * Returns the body of a 200 reply as raw bytes, or an empty array otherwise. The buffer caps it
   * at 3 MiB, and put throws BufferOverflowException past that.
   */
  public byte[] askWebserviceForBytes(URL url, String method) throws IOException, NoSuchAlgorithmException, KeyManagementException
  {
    ByteBuffer byteBuffer = ByteBuffer.allocate(1024 * 1024 * 3);
    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
    httpConn.setAllowUserInteraction(true);
    httpConn.setConnectTimeout(1000 * 10);
    httpConn.setDoInput(true);
    httpConn.setInstanceFollowRedirects(false);
    httpConn.setRequestMethod(method);
    httpConn.setRequestProperty("Accept-Encoding", "deflate");
    if (cookies.size() > 0)
    {
      httpConn.setRequestProperty("Cookie", cookies.get(0));
      GlobalParams.sessionId = cookies.get(0);
    }

    SSLContext ctx = SSLContext.getInstance("SSL");
    ctx.init(null, new TrustManager[]{this}, null);
    SSLSocketFactory ssf = ctx.getSocketFactory();

    HttpsURLConnection httpsConn = (HttpsURLConnection) httpConn;
    httpsConn.setSSLSocketFactory(ssf);
    httpsConn.setHostnameVerifier(this);
    httpConn.connect();
    int respCode = httpConn.getResponseCode();
    StringBuilder sb = new StringBuilder();
    sb.append("\tResponse code: ").append(respCode).append("\n");
    sb.append("\tResponse message: ").append(httpConn.getResponseMessage()).append("\n");
    sb.append("\tContent type: ").append(httpConn.getContentType());
    if (respCode == 200)
    {
      InputStream in = httpConn.getInputStream();
      int ch;
      for (ch = in.read(); (ch != -1); ch = in.read())
      {
        byteBuffer.put((byte) ch);
      }
      in.close();

    }
    // Arrays.copyOf with length position keeps only the filled part of the buffer.
    return Arrays.copyOf(byteBuffer.array(), byteBuffer.position());
  }

  @Override
  public void checkClientTrusted(
      java.security.cert.X509Certificate[] x509Certificates, String s)
      throws CertificateException
  {

  }

  /**
   * Checks the chain against the platform's default trust store. A TrustManagerFactory initialised
   * with a null KeyStore loads the system defaults, and the first manager it returns decides. A
   * new factory is built for every check.
   */
  @Override
  public void checkServerTrusted(
      java.security.cert.X509Certificate[] x509Certificates, String s)
      throws CertificateException
  {
    try
    {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(x509Certificates, s);
    }
    catch (NoSuchAlgorithmException | KeyStoreException e)
    {
      // Wrapping keeps to the contract of throwing only CertificateException, so a setup failure
      // rejects the handshake.
      throw new CertificateException(e);
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    return null;
  }

  /**
   * Delegates host name matching to the default verifier, so a certificate not issued for the
   * requested host fails even when its chain is trusted.
   */
  @Override
  public boolean verify(String s, SSLSession sslsession)
  {
    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslsession);
  }

}
