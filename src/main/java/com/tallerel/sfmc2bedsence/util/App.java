/*
 * Keeps a set of app-wide on/off flags and a selected view name in memory, read and written
 * through plain getters and setters by any code that holds this Application object. Nothing is
 * saved, so every value returns to its default when the process restarts.
 */
package com.tallerel.sfmc2bedsence.util;

import android.app.Application;

public class App extends Application {

	/**
	 * Stays null until setViewSelection is first called, so readers must handle null. The boolean
	 * fields start as false.
	 */
	private String viewSelection;
	private boolean isInstallationOn;
	private boolean isActuator1On;
	private boolean isActuator2On;
	private boolean isBroadcast;
	private boolean isFeedBack;
	
	public boolean isFeedBack() {
		return isFeedBack;
	}
	public void setFeedBack(boolean isFeedBack) {
		this.isFeedBack = isFeedBack;
	}
	public boolean isBroadcast() {
		return isBroadcast;
	}
	public void setBroadcast(boolean isBroadcast) {
		this.isBroadcast = isBroadcast;
	}
	public String getViewSelection() {
		return viewSelection;
	}
	public void setViewSelection(String viewSelection) {
		this.viewSelection = viewSelection;
	}
	public boolean isActuator1On() {
		return isActuator1On;
	}
	public void setActuator1On(boolean isActuator1On) {
		this.isActuator1On = isActuator1On;
	}
	public boolean isActuator2On() {
		return isActuator2On;
	}
	public void setActuator2On(boolean isActuator2On) {
		this.isActuator2On = isActuator2On;
	}	
	public boolean isInstallationOn() {
		return isInstallationOn;
	}
	public void setInstallationOn(boolean isInstallationOn) {
		this.isInstallationOn = isInstallationOn;
	} 
    @Override
    public void onCreate() {
        super.onCreate();
       
    }

        
}
