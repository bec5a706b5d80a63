/*
 * Stores the executables reported by a client in the PE log table over a crm_log connection.
 * insertClientPEInfoLog splits the report into items and updates the row matching the client MAC
 * and executable identity, or inserts a new one. It commits all items in one transaction or rolls
 * them all back.
 */
package com.sylaza.safe.log;

import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.DataMap;
import com.ailk.common.data.impl.DatasetList;
import com.ailk.database.dao.impl.BaseDAO;
import com.ailk.database.dbconn.ConnectionManagerFactory;
import com.ailk.database.dbconn.DBConnection;
import com.ailk.database.dbconn.IConnectionManager;
import com.ailk.org.apache.commons.lang3.StringUtils;
import com.ailk.org.apache.commons.lang3.time.DateFormatUtils;

import java.util.UUID;

/**
 *  客户端信息存储到数据库中
 */
public class ClientPEInfoLogDAO extends BaseDAO
{
	private static String PELogTable = "WD_SAFE_PELOG";

	private static String ClientInfoTable = "WD_SAFE_CLIENT_INFO";

	/**
	 * Connection manager created with each DAO instance; insertClientPEInfoLog takes its own
	 * crm_log connection from it, so the commit and rollback below apply only to that connection.
	 */
	IConnectionManager manager = ConnectionManagerFactory.getConnectionManager();

	/**
	 * 生成日志ID
	 * @param conn
	 * @return
	 * @throws Exception
	 */
	private String getLogId(DBConnection conn) throws Exception
	{
		String sql = " select SEQ_CLIENTLOG_ID.Nextval as LOG_ID from dual ";

		IDataset ds = queryList(conn, sql, 1);
		if (ds != null && ds.size() > 0)
		{
			String strLogId = ds.first().getString("LOG_ID");
			if (strLogId == null || "".equals(strLogId))
				return null;

			// 左补齐为8位
			strLogId = StringUtils.leftPad(strLogId, 8, '0');
			// Example: sequence value 123 is left-padded to 00000123 and placed after the
			// eight-digit yyyyMMdd date, giving a 16-character ID.
			return DateFormatUtils.format(System.currentTimeMillis(), "yyyyMMdd") + strLogId;
		}
		else
		{
			return null;
		}

	}

    public boolean insertClientPEInfoLog(IData param) throws Exception
    {
    	DBConnection conn = (DBConnection) manager.getConnection("crm_log");
    	String strItemData = "";
    	boolean bSuccess = false;
    	try
    	{
    		String strPeInfo = param.getString("CLIENT_PE_INFO", "");
    		// Items are separated by '&', each shaped 'md5,name,version,path'. The split limit of
    		// 4 keeps a path that contains commas whole, so 'm,a.exe,1.0,C:\x,y' gives the path
    		// 'C:\x,y'. Empty items and items with fewer than four fields are skipped.
    		String[] strItem = strPeInfo.split("&");
    		for(int i = 0, len = strItem.length; i < len; i++)
    		{
    			if(!"".equals(strItem[i]))
    			{

    				IData data = new DataMap();
    				// Each row carries every field of the request plus the item's fields;
    				// CLIENT_PE_INFO is blanked so the whole report is not stored on every row.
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
    				// Kept so the data of the item being processed can be printed with the stack
    				// trace if a later statement throws.
    				strItemData = data.toString();
    				String sql = "select LOG_ID from " + PELogTable + " where CLIENT_MAC=:CLIENT_MAC AND PE_MD5=:PE_MD5 AND PE_NAME=:PE_NAME AND PE_VERSION=:PE_VERSION ";
    				IDataset ds = queryList(conn, sql, data, 1);
    				if (ds != null && ds.size() > 0 && null != ds.getData(0))
    				{
    					IData d = ds.getData(0);
    					data.put("LOG_ID", d.getString("LOG_ID"));
    					// A row matching MAC, MD5, name and version keeps its existing LOG_ID,
    					// which is used as the key for this update, so repeated reports do not add
    					// rows.
    					update(conn, PELogTable, new DatasetList(data), new String[] { "LOG_ID" }, 1);

    				}
    				else
    				{

    					data.put("LOG_ID", UUID.randomUUID().toString());
    					insert(conn, PELogTable, data);
    				}
    			}
    		}
    		// The commit happens once after the loop, so a failure on any item also rolls back the
    		// rows written for earlier items.
    		conn.commit();
    		bSuccess = true;
    	}
    	catch (Exception ex)
    	{
    		// The exception is printed and turned into a false return instead of being rethrown.
    		new Exception(strItemData, ex).printStackTrace();
    		conn.rollback();
    		bSuccess = false;
    	}
    	finally
    	{
    		if (conn != null)
    		{
    			conn.close();
    		}

    	}
    	return bSuccess;
    }

}
