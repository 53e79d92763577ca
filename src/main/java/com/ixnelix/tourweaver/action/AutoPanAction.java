/*
 * Holds one pan request for a TourScene and replays it when run() is called. The constructors and
 * run share the static instanceCount and InteractivePanel.active: the empty constructor raises the
 * count while that flag is true, and the full constructor flips the flag once the count is
 * non-zero.
 */
package com.ixnelix.tourweaver.action;

import com.ixnelix.tourweaver.TourScene;
import com.ixnelix.tourweaver.widget.InteractivePanel;

public class AutoPanAction implements Action{

	double panX = 0,panY = 0,panZ = 0;
	TourScene scene = null;
	String label = null;
	int mode = 0;
	public static int instanceCount = 0;
	
	public AutoPanAction(){

		if(InteractivePanel.active){
			AutoPanAction.instanceCount++;
		}
	}
	
	public AutoPanAction(TourScene scene,double panX,double panY,double panZ,String label,int mode){

		this.panX = panX;
		this.panY = panY;
		this.panZ = panZ;
		this.scene = scene;
		this.label = label;
		this.mode = mode;
		
		if(AutoPanAction.instanceCount != 0){
			InteractivePanel.active = !InteractivePanel.active;
		}
	}
	
	public void run() {
		// Takes the int-truncated pan and returns only while instanceCount is zero and mode is 0;
		// any other case pans with the exact doubles.
		if(AutoPanAction.instanceCount == 0){
			// mode 0 pans with whole-number angles
			if(this.mode == 0){
				scene.autoPanScene((int)panX,(int)panY,(int)panZ);
				if(AutoPanAction.instanceCount == 0) return;
			}
		}
		this.scene.autoPanScene(panX,panY,panZ);
	}
}
