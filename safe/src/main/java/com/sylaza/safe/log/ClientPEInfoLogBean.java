/*
 * Bean that creates a ClientPEInfoLogDAO through DAOManager and passes each PE log write to it,
 * returning the DAO's success flag.
 */
package com.sylaza.safe.log;

import com.ailk.common.data.IData;
import com.ailk.database.dao.DAOManager;
import com.ailk.service.bean.BaseBean;

public class ClientPEInfoLogBean extends BaseBean
{

    public boolean insertClientPEInfoLog(IData param) throws Exception
    {
    	ClientPEInfoLogDAO dao = (ClientPEInfoLogDAO) DAOManager.createDAO(ClientPEInfoLogDAO.class);
    	return dao.insertClientPEInfoLog(param);
    }

}
