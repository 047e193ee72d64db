package uts.sdk.modules.luckFile;

/* 
应用模块资源基类使用的
 */
public final class R{

	private R() {}
}
