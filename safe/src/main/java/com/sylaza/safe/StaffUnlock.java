/*
 * Command-line tool that clears one staff member's lock entry from the bcc_cache cache. main
 * accepts exactly one non-empty argument and passes it to unLock, which reads the entry, prints
 * its value as a long and then deletes it.
 */
package com.sylaza.safe;

import com.ailk.cache.memcache.MemCacheFactory;
import com.ailk.cache.memcache.interfaces.IMemCache;

public class StaffUnlock
{

	public static void unLock(String staffId)
	{
		IMemCache l_cache = MemCacheFactory.getCache("bcc_cache");

		Object objStaffLock = l_cache.get("Wade_Safe_" + staffId);

		if (objStaffLock == null)
		{
			System.out.println("没有找到此工号对应的锁数据!");
			return;
		}

		long lValue = 0;
		// The cached value may be stored as text or as a Long, and both are converted to a long
		// before printing.
		if (objStaffLock instanceof String)
			lValue = Long.valueOf((String) objStaffLock);
		else
			lValue = (Long) objStaffLock;

		System.out.println(staffId + ":" + lValue);
		l_cache.delete("Wade_Safe_" + staffId);
	}

	public static void main(String args[])
	{
		if (args.length != 1)
		{
			System.out.println("参数格式错误!");
			return;
		}

		String staffId = args[0];

		if (staffId == null || "".equals(staffId))
		{
			System.out.println("参数错误!");
			return;
		}

		unLock(staffId);

	}
}
