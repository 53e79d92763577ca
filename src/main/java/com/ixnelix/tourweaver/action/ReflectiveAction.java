/*
 * Defers a reflective call: the target, Method and arguments are stored up front and invoked only
 * when run() fires.
 */
package com.ixnelix.tourweaver.action;

import java.lang.reflect.Method;

public class ReflectiveAction implements Action {

	Object target;
	Method method;
	Object[] arguments;
	
	public ReflectiveAction(){}
	
	public ReflectiveAction(Object target,Method method,Object[] arguments){
		this.target = target;
		this.method = method;
		this.arguments = arguments;

	}
	public void run() {
		// Any Exception is printed and swallowed, so none escapes run().
		try{
			method.invoke(target,arguments);
		}catch(Exception ex){ex.printStackTrace();}
	}

}
