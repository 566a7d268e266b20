/*
 * Fetches web content over HTTP or HTTPS in three ways: a hand-built GET request on a raw socket,
 * a text read of a response stream, and an image download through URLConnection.
 * doForUrlContentManual writes the request, hands the socket's input stream to a callback on the
 * calling thread, and closes the socket once the callback returns. loadWebTextManual builds on it
 * by skipping the headers with readResponseHeaders and collecting the body. Failures mostly show
 * up as a null result or a notifyFailure call rather than as thrown exceptions.
 */
package com.obmetra.amberalert;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.callbacks.AsyncCallbackInterface;
import com.obmetra.jsputils.EncodingUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HttpUtils
{
    private static final String TAG = HttpUtils.class
            .getSimpleName();

    /**
     * Milliseconds, used for connecting and for each blocking read, on the raw socket and on
     * URLConnection alike.
     */
    public static final int      CONNECT_TIMEOUT   = 5000;
    public static final int      READ_TIMEOUT      = 5000;

    /**
     * Returns the response body as text, or null when connecting, sending or any read fails. The
     * result is set only after the last read, so a failure partway through loses the whole body.
     * The callback runs synchronously inside doForUrlContentManual, so output is filled before
     * get() runs; the AtomicReference is just a holder the inner class can write to. The HTTP
     * status is not checked, so an error page's body is returned like any other.
     */
    public static String loadWebTextManual(String strUrl,
            String strUsername, String strPassword)
    {
        final AtomicReference<String> output = new AtomicReference<String>();
        
        doForUrlContentManual(strUrl, strUsername, strPassword, new AsyncCallbackInterface<InputStream>()
        {
            @Override
            public void notifySuccess(InputStream is)
            {
                try
                {
                    // Consumes the status line and headers so that only the body reaches the
                    // buffer.
                    readResponseHeaders(is);

                    // The bytes are decoded once, at the end, so a character split between two
                    // reads stays whole.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];

                    // loop through and read out all the data
                    int n = 0;
                    // read returns -1 only at end of stream, which the server causes by closing
                    // after Connection: close. A read that waits longer than READ_TIMEOUT throws
                    // instead, and output stays null.
                    while (-1 != (n = is.read(buffer)))
                    {
                        if( n > 0 )
                        {
                            out.write(buffer, 0, n);
                        }
                    }
                    
                    // toString decodes with the platform's default charset, whatever charset the
                    // response declares.
                    output.set(out.toString());
                }
                catch( Exception e )
                {
                }
            }

            // A failure leaves output unset, so the method returns null.
            @Override
            public void notifyFailure(Throwable t)
            {
            }
        });
        
        return output.get();
    }
    
    /**
     * Sends one GET for strUrl and passes the live response stream, headers included, to
     * handler.notifySuccess; an exception anywhere up to sending the request goes to notifyFailure
     * instead. The handler must finish reading before it returns, because the socket is closed
     * right after. An exception escaping notifySuccess is caught below too, so the handler can
     * then get notifyFailure after notifySuccess.
     */
    public static void doForUrlContentManual(String strUrl,
            String strUsername, String strPassword,
            AsyncCallbackInterface<InputStream> handler)
    {
        Socket s = null;

        try
        {
            // get all the info
            URL url = new URL(strUrl);
            // Host name as written in the URL; InetSocketAddress resolves it, and the Host header
            // carries it without the port.
            String strIp = url.getHost();

            int iPort = url.getPort();
            // getPort returns -1 when the URL has no explicit port, so the scheme's default port
            // is used: 80 for http, 443 for https.
            if (iPort < 0)
                iPort = url.getDefaultPort();

            // getFile keeps the query string and excludes the fragment. An empty path asks for
            // the root.
            String strPath = url.getFile();
            if (strPath.length() == 0)
                strPath = "/";

            StringBuilder buf = new StringBuilder();

            // build the request buffer
            buf.append("GET ").append(strPath).append(" HTTP/1.0")
                    .append("\r\n");
            buf
                    .append(
                            "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322; InfoPath.1)")
                    .append("\r\n");
            buf.append("Host: ").append(strIp).append("\r\n");
            buf.append("Accept: */*").append("\r\n");
            // The body is read to the end of the stream, so the server must close the connection.
            buf.append("Connection: close").append("\r\n");

            // Credentials are added only for a non-blank user name; a null password becomes empty,
            // so user "u" alone sends "u:" before Base64 encoding. Both parts pass through
            // EncodingUtils.decodeVar first, and getBytes uses the platform charset.
            if (strUsername != null && strUsername.trim().length() > 0)
            {
                if (strPassword == null)
                    strPassword = "";

                String encoding = EncodingUtils.decodeVar(strUsername)
                        + ":" + EncodingUtils.decodeVar(strPassword);
                encoding = EncodingUtils.base64Encode(encoding
                        .getBytes());

                buf.append("Authorization: Basic ").append(encoding)
                        .append("\r\n");
            }

            // The empty line ends the header block; without it the server keeps waiting for more
            // headers.
            buf.append("\r\n");

            // connect
            s = new Socket();
            s.connect(new InetSocketAddress(strIp, iPort),
                    CONNECT_TIMEOUT);
            // Linger is off, so close returns at once; the 1 is ignored when the first argument is
            // false.
            s.setSoLinger(false, 1);
            // Every blocking read on this socket, the handler's reads included, throws
            // SocketTimeoutException after READ_TIMEOUT ms without data.
            s.setSoTimeout(READ_TIMEOUT);
            // Nagle's algorithm stays on; the whole request goes out in one write and flush.
            s.setTcpNoDelay(false);

            // A secure scheme runs the request over TLS on this socket, and the server's
            // certificate must name the host.
            if ("https".equals(url.getProtocol()))
            {
                // The TLS socket wraps the connected plain one; autoClose true means closing s
                // later also closes the plain socket. getSession on the next line starts the
                // handshake if it hasn't run yet.
                s = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, strIp, iPort, true);
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(strIp, ((SSLSocket) s).getSession()))
                    throw new SSLPeerUnverifiedException("certificate does not match " + strIp);
            }

            // Both streams come from s after any TLS wrap, so on https they carry the encrypted
            // connection.
            InputStream is = s.getInputStream();

            OutputStream out = s.getOutputStream();
            out.write(buf.toString().getBytes());
            out.flush();
            
            handler.notifySuccess(is);
        }
        catch (Exception e)
        {
            // The exception is logged with the URL and then passed on to the handler.
            Log.d(TAG, "failed to get image from url: "
                    + strUrl, e);
            handler.notifyFailure(e);
        }

        // Reached on both paths, after the handler has returned; errors while closing are ignored.
        if (s != null)
        {
            try
            {
                s.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Reads byte by byte up to the first empty line and returns the header text including it, or
     * null when the stream ends first or a read fails. Single-byte reads consume no body byte, so
     * the caller's next read starts at the body. At most 4096 bytes are read; longer headers stop
     * the loop there, leaving the rest ahead of the body.
     */
    protected static String readResponseHeaders(InputStream is)
    {
        String s = null;
        
        try
        {
            byte[] headers = new byte[4096];

            int b = 0;
            int iConsecutiveReturnsFound = 0;

            int i = 0;
            while (i < headers.length)
            {
                b = is.read();
                if (b == -1)
                {
                    Log.d(TAG, "failed to read response headers");
                    return s;
                }

                headers[i++] = (byte) b;

                // Counts line feeds with only carriage returns between them, so "\r\n\r\n" and
                // "\n\n" both end the headers: for "\r\n\r\n" the count goes 0, 1, 1, 2 and the
                // loop breaks.
                if (b == '\n')
                    ++iConsecutiveReturnsFound;
                else if (b == '\r')
                {
                }
                else
                    iConsecutiveReturnsFound = 0;

                if (iConsecutiveReturnsFound >= 2)
                    break;
            }

            // i is the number of bytes stored, including the final line feed; decoding uses the
            // platform default charset.
            s = new String(headers, 0, i);
        }
        catch (Exception e)
        {
            Log.d(TAG, "failed to read response headers",
                    e);
        }
        
        return s;
    }
    
    /**
     * Reads is to its end, or until at least contentLength bytes have arrived when contentLength
     * is positive; zero or a negative length means read to end of stream. Returns the bytes as
     * text in the platform default charset, or null if a read fails.
     */
    public static String getResponseAsString(InputStream is, long contentLength)
    {
        String output = null;
        
        try
        {
            // Decoded once, at the end, so a character split between two reads stays whole.
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buffer = new byte[4096];
            long totalRead = 0;

            // loop through and read out all the data
            int n = 0;
            while (-1 != (n = is.read(buffer)))
            {
                if( n > 0 )
                {
                    out.write(buffer, 0, n);
                    totalRead += n;
                    
                    // Checked after each whole read, and every byte of that read is kept: with
                    // contentLength 5000 and full 4096-byte reads the loop stops after the second
                    // read holding 8192 bytes.
                    if( contentLength > 0 && totalRead >= contentLength )
                        break;
                }
            }

            output = out.toString();
        }
        catch (Exception e)
        {
            Log.e(TAG, "failed to read http get response", e);
        }
        
        return output;
    }
    
    /**
     * Downloads url through URLConnection with both timeouts and the same User-Agent as the manual
     * request, then decodes it with BitmapFactory. Returns null on an IOException or when the data
     * can't be decoded as an image. Only IOException is caught, so a RuntimeException from the
     * connection or decoder reaches the caller.
     */
    public static Bitmap getImageBitmap(String url)
    {
        Bitmap bm = null;
        try
        {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322; InfoPath.1)");
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis);
            // Closing bis already closes is.
            bis.close();
            is.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error getting bitmap", e);
        }
        
        return bm;
    }
}
