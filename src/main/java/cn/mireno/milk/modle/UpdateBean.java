/*
 * Plain holder for an int id plus name, edition, url, content and updatetime strings.
 */
package cn.mireno.milk.modle;

public class UpdateBean {
	public String name;
	public int id;
	public String edition;
	public String url;
	public String content;
	public String updatetime;

}
