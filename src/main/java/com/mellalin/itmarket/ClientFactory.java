/*
 * Creates an itmarketClient for the given host name.
 */
package com.mellalin.itmarket;

public interface ClientFactory {
	itmarketClient createClient(String HostName);
}
