/*
 * Service entry points for the client-side safety features. Each method creates a ClientInfoBean
 * through BeanManager, passes the call to it and wraps the outcome in an IDataset for the caller.
 */
package com.sylaza.safe.service;

import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.DataMap;
import com.ailk.common.data.impl.DatasetList;
import com.ailk.service.BaseService;
import com.ailk.service.bean.BeanManager;

/**
 * 客户端信息Service
 */
public class ClientInfoService extends BaseService
{
	public IDataset updateClientInfo(IData data) throws Exception
	{
		ClientInfoBean bean = BeanManager.createBean(ClientInfoBean.class);
		bean.updateClientInfo(data);

		// The write returns nothing, so an empty dataset stands for success, and failures surface
		// as exceptions.
		return new DatasetList();
	}

	/**
	 * 获取白名单
	 * @param data
	 * @return
	 * @throws Exception
	 */
    public IDataset getPEWhiteList(IData data) throws Exception
    {
		ClientInfoBean bean = BeanManager.createBean(ClientInfoBean.class);
		// The whole white-list map becomes the single record of the returned dataset.
		return new DatasetList(bean.getPEWhiteList());
    }

    /**
     * 上传PE到服务器
     * @param data
     * @return
     * @throws Exception
     */
    public IDataset UpatePELog(IData data) throws Exception
    {
		ClientInfoBean bean = BeanManager.createBean(ClientInfoBean.class);
		// A false result from the bean is returned as null rather than as an empty dataset.
		if(bean.insertClientPEInfoLog(data))
			return new DatasetList();
		else
			return null;

    }

    public IDataset getKeyBizList(IData data) throws Exception
    {
		ClientInfoBean bean = BeanManager.createBean(ClientInfoBean.class);
		return bean.getKeyBizList();
    }

    public IDataset insertBizKeyLog(IData data) throws Exception
    {
		ClientInfoBean bean = BeanManager.createBean(ClientInfoBean.class);
		String logId = bean.insertBizKeyLog(data);

		// Success yields one record holding LOG_ID; the empty string that updataLog returns on
		// failure yields an empty dataset.
		if(logId != null && !"".equals(logId))
		{
			IData da = new DataMap();
			da.put("LOG_ID", logId);
			return new DatasetList(da);
		}
		return new DatasetList();
    }

     public IDataset checkBizKeyLogId(IData data) throws Exception
     {
		ClientInfoBean bean = BeanManager.createBean(ClientInfoBean.class);
		return bean.checkBizKeyLogId(data);
     }

     public IDataset writeSafeLog(IData data) throws Exception
     {
		ClientInfoBean bean = BeanManager.createBean(ClientInfoBean.class);
		// The log ID returned by the bean is dropped, so callers get an empty dataset whenever no
		// exception is thrown.
		bean.writeSafeLog(data);

		return new DatasetList();
     }

}
