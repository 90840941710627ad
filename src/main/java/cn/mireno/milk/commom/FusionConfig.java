package cn.mireno.milk.commom;

/**
 * 接口配置类
 * 
 */
public class FusionConfig {

	public static final String SERVER_URL = "http://app.milkserver.example:8882/MilkServer/";

	public static final String ENODE_URI = "UTF-8";

}
