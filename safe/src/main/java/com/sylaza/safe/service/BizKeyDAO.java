/*
 * Data access for key-business records. updataLog writes one log row with two BLOB columns,
 * getKeyBizList reads the configured business keys grouped by servlet, and checkBizKeyLogId looks
 * a log row up by its ID. updataLog manages its own crm_log JDBC connection and transaction, while
 * the two queries use the inherited query methods.
 */
package com.sylaza.safe.service;

import com.ailk.biz.bean.BizDAO;
import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.database.dbconn.ConnectionManagerFactory;
import com.ailk.database.dbconn.IConnectionManager;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import oracle.sql.BLOB;

public class BizKeyDAO extends BizDAO
{

	private static String KeyBizLogTable = "WD_SAFE_KETBIZ_LOG";

	private static String KeyBizCfgTable = "WD_SAFE_KETBIZ_CFG";

	public String updataLog(String staffId, String strPath, String strQuery, String clientInfo, byte[] bPostData, byte[] bImage) throws Exception
	{
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		BLOB blobPostData = null;
		BLOB blobImage = null;
		String strLogId = "";
		boolean flag = false;
		try
		{
			IConnectionManager conm = ConnectionManagerFactory.getConnectionManager();
			conn = conm.getConnection("crm_log");
			// Auto-commit is off so that the row insert and both BLOB writes commit or roll back
			// together.
			conn.setAutoCommit(false);

			strLogId = UUID.randomUUID().toString();

			// The row is inserted with empty BLOBs; the bytes are written afterwards through the
			// BLOB locators selected by the next query.
			String sql = "INSERT INTO " + KeyBizLogTable + " BLB(LOG_ID,STAFF_ID,PATH,QUERY_STR,CLIENT_INFO,TIMEMILLIS,SUBMIT_DATE,POST_DATA,IMAGE) VALUES(?, ?, ?, ?,  ?, ? ,sysdate ,empty_blob() ,empty_blob())";
			ps = conn.prepareStatement(sql);

			ps.setString(1, strLogId);
			ps.setString(2, staffId);
			ps.setString(3, strPath);
			ps.setString(4, strQuery);
			ps.setString(5, clientInfo);
			ps.setLong(6, System.currentTimeMillis());

			ps.executeUpdate();
			ps.close();

			// 锁定刚插入的记录以写入BLOB
			sql = "SELECT IMAGE,POST_DATA FROM " + KeyBizLogTable + " WHERE LOG_ID = ?  FOR UPDATE";

			ps = conn.prepareStatement(sql);
			ps.setString(1, strLogId);
			rs = ps.executeQuery();
			if (rs.next())
			{
				blobPostData = (BLOB) rs.getBlob("POST_DATA");
				blobImage = (BLOB) rs.getBlob("IMAGE");
			}

			// Writing starts at position 1, the first byte of the BLOB, and the whole array is
			// written in one call.
			OutputStream outPostData = blobPostData.setBinaryStream(1);
			outPostData.write(bPostData, 0, bPostData.length);
			outPostData.close();

			OutputStream outImage = blobImage.setBinaryStream(1);
			outImage.write(bImage, 0, bImage.length);
			outImage.close();

			conn.commit();
			conn.setAutoCommit(true);

			flag = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (conn != null)
			{
				try
				{
					conn.rollback();
				}
				catch (SQLException e1)
				{
					e1.printStackTrace();
				}
			}
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				if (ps != null)
				{
					ps.close();
				}
				if (conn != null)
				{
					conn.close();
				}
			}

			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// The caller gets the new LOG_ID only after a successful commit; any failure is printed,
		// rolled back and reported as an empty string.
		return flag ? strLogId : "";
	}

	public IDataset getKeyBizList() throws Exception
	{
		// Example: config rows (S1,k1) and (S1,k2) become one row for S1 whose BIZ_KEYS joins both
		// keys with '|'.
		String sql = "select SERVLET , listagg( BIZ_KEYS, '|' ) within group ( order by SERVLET ) as BIZ_KEYS from " + KeyBizCfgTable + " group BY SERVLET";
		return queryList(sql);
	}

	public IDataset checkBizKeyLogId(IData param) throws Exception
	{
		// param must carry LOG_ID, which is bound by name to :LOG_ID.
		String sql = "select LOG_ID,STAFF_ID,TIMEMILLIS,SUBMIT_DATE from " + KeyBizLogTable + " where LOG_ID=:LOG_ID";
		return queryList(sql, param);
	}
}
