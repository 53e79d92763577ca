package com.ixnelix.tourweaver;

import com.ixnelix.tourweaver.widget.InteractivePanel;

/** Runs the scripts that widgets send and knows each widget of the skin. */
public interface ScriptHost {
	/**
	 * script has the form name(arg, ...); the name picks a public method.
	 */
	void inputScript(String script);

	void registerComponent(InteractivePanel panel);
}
