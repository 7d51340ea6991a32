package com.selsalor.galterel.control.events;

/**
 * This event will be posted if a scene is renamed successfully in this device.
 */
public class SceneRenamedEvent extends BaseEvent {

	/**
	 * Final; holds the scene name on both success and error.
	 */
	private final String name;

	/**
	 * Event emitted if the scene was renamed.
	 * 
	 * @param name
	 *            The new name of the scene.
	 */
	public SceneRenamedEvent(String name) {
		super();
		this.name = name;
	}

	/**
	 * Error constructor with errorCode.
	 * 
	 * @param errorCode
	 *            The error code explaining what has went wrong in the API call.
	 * @param name
	 *            The scene name.
	 */
	public SceneRenamedEvent(int errorCode, String name) {
		// The name is kept on error so listeners know which rename failed.
		super(errorCode);
		this.name = name;
	}

	public String getNewName() {
		return name;
	}

}
