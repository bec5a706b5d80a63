/*
 * Business layer between ClientInfoService and the DAOs. Most methods create a DAO through
 * DAOManager on the cen1 or crm_log connection and pass the call on. insertBizKeyLog instead
 * decodes and decompresses the uploaded BIZ_DATA, splits it into path, query string, post data and
 * image using the lengths in its header line, and hands these parts to BizKeyDAO.updataLog.
 */
package com.sylaza.safe.service;

import com.ailk.biz.bean.BizBean;
import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.database.dao.DAOManager;
import com.sylaza.safe.util.Base64Decoder;
import com.sylaza.safe.util.compression.GZip;

public class ClientInfoBean extends BizBean
{
    public void updateClientInfo(IData data) throws Exception
    {
		ClientInfoDAO dao = (ClientInfoDAO) DAOManager.createDAO(ClientInfoDAO.class,"cen1");
		dao.updateClientInfo(data);
    }

    public IData getPEWhiteList() throws Exception
    {
		ClientInfoDAO dao = (ClientInfoDAO) DAOManager.createDAO(ClientInfoDAO.class,"cen1");
		return dao.getPEWhiteList();
    }

    public boolean insertClientPEInfoLog(IData param) throws Exception
    {
		ClientInfoDAO dao = (ClientInfoDAO) DAOManager.createDAO(ClientInfoDAO.class,"crm_log");
		return dao.insertClientPEInfoLog(param);
    }

	public IDataset getKeyBizList() throws Exception
	{
		BizKeyDAO dao = (BizKeyDAO)DAOManager.createDAO(BizKeyDAO.class,"cen1");
		return dao.getKeyBizList();
	}

	public String insertBizKeyLog(IData param) throws Exception
	{
		// BIZ_DATA is Base64 text of a GZip stream. The decompressed bytes hold a header line
		// 'pathLen|queryLen|postLen|imageLen' followed by the four fields back to back.
		byte[] base64 = Base64Decoder.decodeToBytes(param.getString("BIZ_DATA"));
		byte[] bGZIP = GZip.decompress(base64);

		// 找到分割字符串的\n分割点
		int lenHead;
		for(lenHead = 0; lenHead < bGZIP.length && bGZIP[lenHead] != '\n';)
			lenHead++;

		// Without a newline there is no header, so the payload is rejected instead of parsed.
		if (lenHead >= bGZIP.length)
			throw new IllegalArgumentException("BIZ_DATA header not terminated");

		// lenHead now also counts the newline, so it is the offset of the first field, while the
		// header text copied below leaves the newline out.
		lenHead++;

		byte[] splitData = new byte[lenHead - 1];
		System.arraycopy(bGZIP, 0, splitData, 0, lenHead - 1);
		String strSplits = new String(splitData);
		//分割数据包
		String[] strSplit = strSplits.split("\\|");

		// A header with fewer than four parts or a non-numeric length throws here, before anything
		// is stored.
		int iPathLen = Integer.valueOf(strSplit[0]);
		// Each field starts where the previous one ends. Example: header '3|2|5|4\n' is 8 bytes,
		// so the path is at offset 8, the query at 11, the post data at 13 and the image at 18.
		byte[] bPath = copyField(bGZIP, lenHead, iPathLen);

		int iQryStrLen = Integer.valueOf(strSplit[1]);
		byte[] bQryStr = copyField(bGZIP, lenHead + iPathLen, iQryStrLen);

		int iPostDataLen = Integer.valueOf(strSplit[2]);
		byte[] bPostData = copyField(bGZIP, lenHead + iPathLen + iQryStrLen, iPostDataLen);

		int iImageDataLen = Integer.valueOf(strSplit[3]);
		byte[] bImageData = copyField(bGZIP, lenHead + iPathLen + iQryStrLen + iPostDataLen, iImageDataLen);

		String staffId = param.getString("STAFF_ID", "");
		String clientInfo = param.getString("CLIENT_INFO", "");

		// Built directly rather than through DAOManager; updataLog opens its own crm_log
		// connection, so it needs no DAO connection.
		BizKeyDAO dao = new BizKeyDAO();
		return dao.updataLog(staffId, new String(bPath), new String(bQryStr), clientInfo, bPostData, bImageData);

	}

	private static byte[] copyField(byte[] src, int offset, int len)
	{
		// Rejects negative values and fields that would run past the end of the buffer. Comparing
		// len with src.length - offset avoids the int overflow that offset + len could hit.
		if (len < 0 || offset < 0 || offset > src.length || len > src.length - offset)
			throw new IllegalArgumentException("BIZ_DATA field length out of range");
		byte[] field = new byte[len];
		System.arraycopy(src, offset, field, 0, len);
		return field;
	}

	public IDataset checkBizKeyLogId(IData param) throws Exception
	{
		BizKeyDAO dao = (BizKeyDAO)DAOManager.createDAO(BizKeyDAO.class,"crm_log");
		return dao.checkBizKeyLogId(param);
	}

    public String writeSafeLog(IData param) throws Exception
    {
		ClientInfoDAO dao = (ClientInfoDAO) DAOManager.createDAO(ClientInfoDAO.class,"crm_log");
		return dao.writeSafeLog(param);
    }


}
