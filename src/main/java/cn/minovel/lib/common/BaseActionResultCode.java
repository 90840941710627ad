package cn.minovel.lib.common;

/**
 * 结果码接口(各模块的结果码定义实现此接口)
 */
public interface BaseActionResultCode {
}
