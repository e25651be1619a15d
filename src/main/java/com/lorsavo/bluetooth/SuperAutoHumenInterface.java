package com.lorsavo.bluetooth;

/** 数据返回接口 */
public interface SuperAutoHumenInterface {
	/**
	 * 返回操作成功处理结果的接口
	 * @param code 返回码
	 * @param msg  返回提示信息
	 */
	public void operateSuccess(Integer code, String msg);
	
	/**
	 * 返回操作失败处理结果的接口，目前实现连接失败时回调
	 * @param code 返回码，失败时为1
	 * @param msg 返回提示信息
	 */
	public void operateError(Integer code, String msg);
	
}
