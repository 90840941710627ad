/*
 * Serializable paging parameters (page size, 1-based page index and last update time) held in
 * public fields set by one constructor.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;

/**
 * 分页信息
 */
public class PageBean implements Serializable {

	private static final long serialVersionUID = 1L;
	public int pageSize;// 每页条数
	public int pageIndex;// 页码(从1开始)
	public String lastTime;// 上次更新时间

	public PageBean(int pageSize, int pageIndex, String lastTime) {
		this.pageSize = pageSize;
		this.pageIndex = pageIndex;
		this.lastTime = lastTime;
	}

}
