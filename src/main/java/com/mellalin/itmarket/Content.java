/*
 * Holds one catalog entry mapped from JSON, ignoring unknown properties, and is Serializable.
 * AccessibilityType is a bit set: STORE, FORWARD and AUTOPUSH are tested with masks, so 10 (8 | 2)
 * both needs storing and can be forwarded. The STREAM checks need the value to equal 1 exactly.
 * The online checks also require ResourceType 4 or 6. Entries sort by Name.
 */
package com.mellalin.itmarket;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/*
 * This is a Java Bean class used to map the content information.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Content implements Serializable,Comparable<Content>{	
	public int ID;
	public String Name;
	public String Url;
	public String Description;
	public String Version;
	public String Publisher;
	public int ResourceType;
	public int AccessibilityType;
	public int GroupType;
	public String Icon;
	public String Identifier;
	public String IconURL;	
	public static final int ACCESSIBILITY_TYPE_UNKNOW          = 0;
	public static final int ACCESSIBILITY_TYPE_STREAM          = 1;
	public static final int ACCESSIBILITY_TYPE_STORE           = 2;
	public static final int ACCESSIBILITY_TYPE_FORWARD         = 8;
	public static final int ACCESSIBILITY_TYPE_AUTOPUSH        = 16;   
	private static final long serialVersionUID = 1L;
	/**
	 * Starts false; isOnlineOnly honours it only for streamed entries of resource type 4 or 6.
	 */
	private boolean onlineOnly = false;

	@Override
	public int compareTo(Content another) {
		
		return this.Name.compareTo(another.Name);
	}
	
	public boolean DocumentNeedStore() {
		if( (   AccessibilityType & ACCESSIBILITY_TYPE_STORE) == ACCESSIBILITY_TYPE_STORE )
			return true;
		return false;
	}
	
	public void setOnlineOnly(boolean online)
	{
		this.onlineOnly = online;
	}
	
	public boolean isOnlineOnly()
	{
		//Only APK should not consider onlineOnly
		if (AccessibilityType == Content.ACCESSIBILITY_TYPE_STREAM &&this.onlineOnly &&
				(ResourceType == 4 || ResourceType == 6))
			return true;
		else
			return false;
	}
	
	/**
	 * Same test as isOnlineOnly, but without the onlineOnly flag.
	 */
	public boolean isOnlineDocument()
	{
		if (AccessibilityType == Content.ACCESSIBILITY_TYPE_STREAM &&
				(ResourceType == 4 || ResourceType == 6))
			return true;
		else
			return false;
	}
	
	/**
	 * True for stored entries of type 4 or 6; the STORE test passes even when other bits are set
	 * alongside it.
	 */
	public boolean isNeedAskUpdate() {
		//for online only, no need this option to ask for update
		if( DocumentNeedStore() && (ResourceType == 4 || 
				                    ResourceType == 6) ) 
			return true;
		return false;
	}
	
	public boolean isAbleToForward(){
		if( (AccessibilityType & ACCESSIBILITY_TYPE_FORWARD)==ACCESSIBILITY_TYPE_FORWARD ) { 
			return true;
		}
		return false;
	}
	
	public boolean isAutoPush(){
		if( (AccessibilityType & ACCESSIBILITY_TYPE_AUTOPUSH)==ACCESSIBILITY_TYPE_AUTOPUSH ) { 
			return true;
		}
		return false;
	}	
}
