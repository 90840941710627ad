/*
 * Groups the province, city and area lists into one serializable object.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;
import java.util.List;

public class CountryBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public List<ProviceBean> provice;
	public List<CityBean> city;
	public List<AreaBean> area;

}
