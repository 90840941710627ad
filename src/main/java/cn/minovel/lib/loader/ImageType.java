package cn.minovel.lib.loader;

/**
 * 图片显示类型
 */
public enum ImageType {
	/** 头像等小图 */
	AVATAR_IMG,
	/** 其他类型图片 */
	OTHERS_IMG,
	/** 圈图片 */
	CIRCLE_IMG;
}
