/*
 * Holds the controller that a model belongs to; the field stays null until setController is
 * called.
 */
package com.selreria.sdk.gamesdk.core.mvc;

/**
 * 数据模型类
 */
public class BaseModel {

	protected BaseController _controller = null;

	public void setController(BaseController $controller) {
		_controller = $controller;
	}

	public BaseController getController() {
		return _controller;
	}
}
