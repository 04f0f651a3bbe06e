/*
 * Jackson ignores unknown JSON properties here, and a JSON object without myDevicesEnabled leaves
 * it false.
 */
package com.mellalin.itmarket;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The server's settings; Jackson fills the public fields by name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Settings {
	public boolean myDevicesEnabled;
}
