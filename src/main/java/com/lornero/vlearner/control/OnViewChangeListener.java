/*
 * Callback with one method that receives an int identifying the view that became current.
 */
package com.lornero.vlearner.control;

public interface OnViewChangeListener {
	public void OnViewChange(int view);
}
