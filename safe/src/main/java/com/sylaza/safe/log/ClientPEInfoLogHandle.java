/*
 * Log handler that takes the IData content of a log record and passes it to ClientPEInfoLogBean to
 * be stored as PE log rows; records with null content are ignored.
 */
package com.sylaza.safe.log;

import com.ailk.common.data.IData;
import com.ailk.service.bean.BeanManager;
import com.sylaza.log.ILogData;
import com.sylaza.log.impl.AbstractLogHandler;

/**
 *   客户端信息存储到数据库
 *
 */
public class ClientPEInfoLogHandle  extends AbstractLogHandler
{

    public void execute(ILogData log) throws Exception
    {

    	IData data = (IData) log.getContent();
    	if(null == data)
    	{
    		return;
    	}

    	ClientPEInfoLogBean bean = BeanManager.createBean(ClientPEInfoLogBean.class);
    	bean.insertClientPEInfoLog(data);
    }

}
