/*
 * Names the sampling-rate setting's key and its default of 60.
 */
package zalvotia.net.cn.iMultimeterLibrary.utils;

public class Config {

	/**
	 * 频率键
	 */
	public static final String SAMPLING_RATE = "SAMPLING_RATE";

	/**
	 * 默认频率
	 */
	public static final int DEFAULT_SAMPLING_RATE = 60;
}
