/*
 * Holds a list of actions, each a map of string keys to string values.
 */
package com.mellalin.itmarket;

import java.util.HashMap;
import java.util.List;

class ActionSettings {

	public List<HashMap<String, String>> Actions;
}
