/*
 * Keeps one process-wide registry of controllers by string id. C returns the controller registered
 * under an id, and M returns that controller's model.
 */
package com.selreria.sdk.gamesdk.core.mvc;

import java.util.HashMap;

/**
 * 控制器工厂: one instance per process, holding each controller under its id.
 */
public class Factory {

	private static Factory instance = null;

	private final HashMap<String, BaseController> controllers = new HashMap<String, BaseController>();

	/**
	 * synchronized so that two threads cannot each create their own instance.
	 */
	public static synchronized Factory getInstance() {
		if (instance == null) {
			instance = new Factory();
		}
		return instance;
	}

	public void registerController(String id, BaseController controller) {
		// Registering an id a second time replaces the earlier controller.
		controllers.put(id, controller);
	}

	public BaseController getController(String id) {
		return controllers.get(id);
	}

	public BaseController C(String id) {
		return getController(id);
	}

	public BaseModel M(String id) {
		// For an id that was never registered, getController returns null and this call throws
		// NullPointerException.
		return getController(id).getModel();
	}
}
