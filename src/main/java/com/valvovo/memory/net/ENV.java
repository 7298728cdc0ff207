package com.valvovo.memory.net;

import com.valvovo.memory.aty.main.MainActivity;

/**
 * 环境变量
 *
 *
 */
public class ENV {
	/**
	 * 必要参数(1)
	 */
	public static int ENV_SCR_WIDTH = 0;
	/**
	 * 必要参数(1)
	 */
	public static int ENV_SCR_HEIGHT = 0;
	
	/**
	 * 当前正在使用的主界面
	 */
	public static MainActivity MAINATY = null;
}
