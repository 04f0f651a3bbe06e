/*
 * Jackson target for the compliance payload: an interval and a setting list.
 */
package com.mellalin.itmarket;

import java.util.List;

class ComplianceSettings {

	public Integer Interval;	
	public List<ComplianceSetting> Compliance;
   
}
