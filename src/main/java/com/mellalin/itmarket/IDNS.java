/*
 * Factory for DNS lookups by host name and record type, run later for records.
 */
package com.mellalin.itmarket;

import org.xbill.DNS.Record;

public interface IDNS {
    public interface ILookup {
    	 Record[] run() throws Exception;
    }
    
    ILookup Lookup = null;
    
    public ILookup getLookup(String hostName, int type) throws Exception;    
}
