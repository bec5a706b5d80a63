/*
 * Buffers everything the application writes into an in-memory byte array and delays sending it to
 * the real response. Whichever of getOutputStream or getWriter is asked for first is created over
 * the shared buffer. Afterwards safeResponse or unSafeResponse takes the bytes through
 * getResponseData and writes them to the wrapped response. safeResponse encodes them in place with
 * Tao.TaoEncode, keyed by the current time, which it also sends in a header. Both methods add the
 * optional WADE-Server-Name header.
 */
package com.sylaza.safe.parameter;

import com.sylaza.safe.util.Tao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * WADE 服务器端响应内容的加密
 *
 */
public class WadeResponseWrapper extends HttpServletResponseWrapper {

    /**
     * Shared sink for the stream and the writer; closing a ByteArrayOutputStream has no effect, so
     * toByteArray still works after close.
     */
    private ByteArrayOutputStream baos = new ByteArrayOutputStream( );

    private PrintWriter pw = null;

    private WapperedOutputStream wos = null;

    private boolean isChunked = false;

    public WadeResponseWrapper( HttpServletResponse response ) {
        super( response );
    }

    /**
     * Flushing the writer pushes its pending characters into the buffer. Closing it means later
     * writer output no longer reaches the buffer.
     */
    public byte[ ] getResponseData( ) {
        try {
            if ( pw != null ) {
                pw.flush( );
                pw.close( );
            }
            baos.flush( );
            baos.close( );
        } catch ( IOException e ) {
            e.printStackTrace( );
        }
        return baos.toByteArray( );
    }

    public ServletOutputStream getOutputStream( ) throws IOException {
        // The null check on both fields means only one of the stream and the writer is ever
        // created, whichever is requested first.
        if ( wos == null && pw == null ) {
            wos = new WapperedOutputStream( baos );
        }
        return wos;
    }

    public PrintWriter getWriter( ) throws IOException {
        if ( wos == null && pw == null ) {
            // The writer encodes characters with the wrapped response's character encoding.
            pw = new PrintWriter( new OutputStreamWriter( baos , super.getCharacterEncoding( ) ) );
        }
        return pw;
    }

    /**
     * Discards the buffered body, including any characters the writer had pending. It doesn't call
     * super.reset, so status and headers on the wrapped response stay.
     */
    public void reset( ) {
        try {
            if ( pw != null ) {
                pw.flush( );
            }
            baos.flush( );
            baos.reset( );
        } catch ( IOException e ) {
            e.printStackTrace( );
        }
    }

    /**
     * Only write(int) is overridden; the inherited array writes route through it, so every write
     * after close is silently dropped.
     */
    private class WapperedOutputStream extends ServletOutputStream {
        private ByteArrayOutputStream bos = null;
        private boolean bIsClose;

        public WapperedOutputStream( ByteArrayOutputStream stream ) throws IOException {
            bIsClose = false;
            bos = stream;
        }

        public void write( int b ) throws IOException {
            if ( bIsClose ) { return; }
            bos.write( b );
        }

        public void flush( ) throws IOException {
            bos.flush( );
        }

        public void close( ) throws IOException {
            bIsClose = true;
            bos.close( );
        }

        /**
         * An in-memory buffer never blocks, so it always reports ready.
         */
        public boolean isReady( ) {
            return true;
        }

        /**
         * The listener is neither stored nor called.
         */
        public void setWriteListener( WriteListener listener ) {
        }
    }

    /**
     * Headers are added before the body is written, because the wrapped response can't take
     * headers once it is committed.
     */
    public void safeResponse( ) throws IOException {
		String serverName = System.getProperty( "wade.server.name" );
		if ( serverName != null && !serverName.equals( "" ) ) {
			super.addHeader( "WADE-Server-Name" , serverName );
		}
        // This closes the writer, so the application must have finished writing.
        byte[ ] bizData = getResponseData( );
        // 以当前时间作为加密的密钥，并通过响应头传给客户端
        String strDateKey = String.valueOf( System.currentTimeMillis( ) );
        // The key is the decimal string of the current milliseconds, and the client gets it
        // through this header.
        super.addHeader( "WADE-Server-Date" , strDateKey );
        super.setContentLength(bizData.length);
        // The array is encoded in place, so the byte count written matches the Content-Length set
        // just before.
        Tao.TaoEncode( bizData , bizData.length , strDateKey );
        // super.getOutputStream reaches the real response stream, not this wrapper's buffer.
        ServletOutputStream output = super.getOutputStream( );
        output.write( bizData );
        output.flush( );
        output.close( );
    }

    /**
     * Sends the buffered body as it is, with no encoding and no date header.
     */
    public void unSafeResponse( ) throws IOException {
		byte[ ] bizData = getResponseData( );
		super.setContentLength(bizData.length);
		String serverName = System.getProperty( "wade.server.name" );
		if ( serverName != null && !serverName.equals( "" ) ) {
			super.addHeader( "WADE-Server-Name" , serverName );
		}
        ServletOutputStream output = super.getOutputStream( );
        output.write( bizData );
        output.flush( );
		output.close( );
	}
}
