/*
 * Controller that holds one model and one service and links each of them back to itself.
 */
package com.selreria.sdk.gamesdk.core.mvc;

/**
 * 控制器类
 * 
 */
public class BaseController {

	protected BaseModel _model = null;
	protected BaseService _service = null;
	
	public BaseModel setModel(BaseModel $model) {
		_model = $model;
		// The field is assigned first, so passing null stores null and then throws
		// NullPointerException.
		$model.setController(this);
		return _model;
	}
	
	public BaseService setService(BaseService $svc) {
		_service = $svc;
		$svc.setController(this);
		return _service;
	}
	
	public BaseModel getModel() {
		return _model;
	}
	
	public BaseService getService() {
		return _service;
	}
	
}
