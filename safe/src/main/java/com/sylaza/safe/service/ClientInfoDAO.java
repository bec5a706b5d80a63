/*
 * Data access for client records. updateClientInfo upserts a client row by primary key, and
 * getPEWhiteList builds lists of approved executables for each OS/IE version pair.
 * insertClientPEInfoLog upserts one PE log row per reported executable, and writeSafeLog inserts
 * an error log row and then streams its post data into a BLOB. Only writeSafeLog opens its own
 * crm_log connection and commits or rolls back itself; the other writes use the inherited BizDAO
 * methods on the DAO's connection.
 */
package com.sylaza.safe.service;

import com.ailk.biz.bean.BizDAO;
import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.DataMap;
import com.ailk.database.dbconn.ConnectionManagerFactory;
import com.ailk.database.dbconn.IConnectionManager;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import oracle.sql.BLOB;

/**
 *  客户端信息存储到数据库中
 */
public class ClientInfoDAO extends BizDAO
{
	private static String ClientInfoTable = "WD_SAFE_CLIENT_INFO";

	private static String PELogTable = "WD_SAFE_PELOG";

	private static String WhiteListTable = "WD_SAFE_WHITE_LIST";

	private static String SafeLogTable = "WD_SAFE_LOG";

	/**
	 * 记录客户端信息
	 * @param data
	 * @throws Exception
	 */
    public void updateClientInfo(IData data) throws Exception
    {
    	// The lookup uses the primary-key fields found in data; a non-empty row means update,
    	// otherwise insert.
    	IData clientInfo = queryByPK(ClientInfoTable, data);
    	if(null != clientInfo && clientInfo.size() > 0)
    	{

    		update(ClientInfoTable, data);
    	}
    	else
    	{
    		insert(ClientInfoTable, data);
    	}
    }

    /**
     * 获取白名单
     * @return
     * @throws Exception
     */
    public IData getPEWhiteList() throws Exception
    {
    	IData data = new DataMap();
    	// Pairs are taken from all white-list rows regardless of STATE, so a pair whose rows are
    	// all outside state U maps to an empty list. With no pairs at all, an empty map is
    	// returned.
    	String sqlIndex = "select OS_VERSION,IE_VERSION from wd_safe_white_list group by OS_VERSION,IE_VERSION";
    	IDataset dsIndex = queryList(sqlIndex);
    	if (dsIndex != null && dsIndex.size() > 0)
    	{
    		// Each result row is one MD5 with its names, e.g. MD5 m1 with names a.exe and b.exe
    		// gives 'm1|a.exe,b.exe;'.
    		String sqlData = "select  PE_MD5 ||'|'|| listagg( pe_name, ',' ) within group ( order by pe_md5 ) ||';' as PE_WHITE_LIST "
    			+ " from " + WhiteListTable + " where STATE='U' and OS_VERSION=:OS_VERSION and IE_VERSION=:IE_VERSION group BY pe_md5";

    		for(int i = 0; i < dsIndex.size(); i++)
    		{
    			IData param = (IData) dsIndex.get(i);
    			String osv = param.getString("OS_VERSION");
    			String iev = param.getString("IE_VERSION");

    			IDataset dsData = queryList(sqlData, param);
    			// Keys join the two versions with '_', so OS '6.1' and IE '8' give the key
    			// '6.1_8', mapped to that pair's dataset of entries.
    			data.put(osv + "_" + iev, dsData);
    		}
    	}
    	else
    	{
    		return new DataMap();
    	}

		return data;
    }

    /**
     * 记录PE信息
     * @param param
     * @return
     * @throws Exception
     */
    public boolean insertClientPEInfoLog(IData param) throws Exception
    {
    	String strItemData = "";
    	boolean bSuccess = false;

    	String strPeInfo = param.getString("CLIENT_PE_INFO", "");
    	// Same item format as the log-handler path: '&' between items and 'md5,name,version,path'
    	// within each, with the path kept whole by the split limit. Empty or short items are
    	// skipped.
    	String[] strItem = strPeInfo.split("&");
    	for(int i = 0, len = strItem.length; i < len; i++)
    	{
    		if(!"".equals(strItem[i]))
    		{

    			IData data = new DataMap();
    			data.putAll(param);
    			data.put("CLIENT_PE_INFO", "");
    			String[] info = strItem[i].split(",", 4);
    			if(info.length < 4)
    			{
    				continue;
    			}
    			data.put("PE_MD5", info[0]);
    			data.put("PE_NAME", info[1]);
    			data.put("PE_VERSION", info[2]);
    			data.put("PE_PATH", info[3]);
    			strItemData = data.toString();
    			String sql = "select LOG_ID from " + PELogTable + " where CLIENT_MAC=:CLIENT_MAC AND PE_MD5=:PE_MD5 AND PE_NAME=:PE_NAME AND PE_VERSION=:PE_VERSION ";
    			IDataset ds = queryList(sql, data);
    			// A row with the same MAC, MD5, name and version is updated under its existing
    			// LOG_ID; otherwise a new UUID keys the insert.
    			if (ds != null && ds.size() > 0 && null != ds.getData(0))
    			{
    				IData d = ds.getData(0);
    				data.put("LOG_ID", d.getString("LOG_ID"));
    				update(PELogTable, data);

    			}
    			else
    			{

    				data.put("LOG_ID", UUID.randomUUID().toString());
    				insert(PELogTable, data);
    			}
    		}
    	}

		// Returns true whenever no statement throws; failures reach the caller as exceptions.
		return true;
    }

    public String writeSafeLog(IData param) throws Exception
    {
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		BLOB blobPostData = null;
		String strLogId = "";
		boolean flag = false;
		try
		{
			IConnectionManager conm = ConnectionManagerFactory.getConnectionManager();
			conn = conm.getConnection("crm_log");
			// Auto-commit is off so the row and its BLOB content commit or roll back together.
			conn.setAutoCommit(false);

			strLogId = UUID.randomUUID().toString();

			// POST_DATA starts as an empty BLOB and is filled after the insert through the locator
			// selected with FOR UPDATE.
			String sql = "INSERT INTO " + SafeLogTable + "" +
					" BLB(LOG_ID,STAFF_ID,LOG_DATE,ERR_TYPE,ERR_CODE,ERR_INFO,SERVLET,QUERY_STR,CLIENT_INFO,POST_DATA)" +
					" VALUES(?, ?, sysdate, ?,  ?, ?, ?, ?, ? ,empty_blob())";

			ps = conn.prepareStatement(sql);

			ps.setString(1, strLogId);
			ps.setString(2, param.getString("STAFF_ID"));
			ps.setString(3, param.getString("ERR_TYPE"));
			ps.setString(4, param.getString("ERR_CODE"));
			ps.setString(5, param.getString("ERR_INFO"));
			ps.setString(6, param.getString("SERVLET"));
			ps.setString(7, param.getString("QUERY_STR"));
			ps.setString(8, param.getString("CLIENT_INFO"));

			ps.executeUpdate();
			ps.close();

			// 锁定刚插入的记录以写入BLOB
			sql = "SELECT POST_DATA FROM " + SafeLogTable + " WHERE LOG_ID = ?  FOR UPDATE";

			ps = conn.prepareStatement(sql);
			ps.setString(1, strLogId);
			rs = ps.executeQuery();
			if (rs.next())
			{
				blobPostData = (BLOB) rs.getBlob("POST_DATA");
			}

			// POST_DATA in param must be a byte array; any other type fails the cast, and the
			// whole row is rolled back.
			byte[] bPostData = (byte[])param.get("POST_DATA");
			OutputStream outPostData = blobPostData.setBinaryStream(1);
			outPostData.write(bPostData, 0, bPostData.length);
			outPostData.close();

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
			// Closes the result set, the statement and then the connection; a close error is only
			// printed.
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

		// An empty string signals failure, since errors are printed and rolled back, not thrown.
		return flag ? strLogId : "";
    }

}
