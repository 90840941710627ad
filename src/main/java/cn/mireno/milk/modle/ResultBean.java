/*
 * Plain holder for a status code and a detail text, both strings.
 */
package cn.mireno.milk.modle;

public class ResultBean {
	
	public String code;//状态码
	public String detail;//详情
	
}
