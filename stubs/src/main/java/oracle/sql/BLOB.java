package oracle.sql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Stand-in for Oracle's BLOB locator: bytes written to setBinaryStream(1) are stored in the
 * column of the updatable row it was read from when the stream is closed.
 */
public class BLOB implements Blob {
    private final ResultSet row;
    private final String column;

    public BLOB(ResultSet row, String column) {
        this.row = row;
        this.column = column;
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        if (pos != 1) {
            throw new SQLFeatureNotSupportedException("only writing from the start is supported");
        }
        return new ByteArrayOutputStream() {
            public void close() throws IOException {
                try {
                    row.updateBytes(column, toByteArray());
                    row.updateRow();
                } catch (SQLException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    private static SQLException unsupported() {
        return new SQLFeatureNotSupportedException("not supported by the stand-in");
    }

    public long length() throws SQLException {
        throw unsupported();
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        throw unsupported();
    }

    public InputStream getBinaryStream() throws SQLException {
        throw unsupported();
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        throw unsupported();
    }

    public long position(byte[] pattern, long start) throws SQLException {
        throw unsupported();
    }

    public long position(Blob pattern, long start) throws SQLException {
        throw unsupported();
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw unsupported();
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw unsupported();
    }

    public void truncate(long len) throws SQLException {
        throw unsupported();
    }

    public void free() throws SQLException {
    }
}
