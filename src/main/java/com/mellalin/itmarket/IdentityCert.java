/*
 * Plain holder of certificate, password and challenge strings.
 */
package com.mellalin.itmarket;

public class IdentityCert {
	public String Certificate;
    public String Password;
    public String Challenge;
}
