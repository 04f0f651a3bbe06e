/*
 * Adapts dnsjava's Lookup to the IDNS and ILookup interfaces. get returns a new adapter, each
 * lookup is built for one name and record type, construction errors are logged and rethrown, and
 * run returns the resulting records.
 */
package com.mellalin.itmarket;

import org.xbill.DNS.Record;

public class DNS implements IDNS {

	public static IDNS get() {
		return new DNS();
	}

	@Override
	public ILookup getLookup(String name, int inqueryType) throws Exception {
		return new Lookup(name, inqueryType);
	}

	private class Lookup implements ILookup {

		Lookup(String name, int inqueryType) throws Exception {
			try {
				_lookup = new org.xbill.DNS.Lookup(name, inqueryType);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}

		org.xbill.DNS.Lookup _lookup = null;

		@Override
		public Record[] run() {
			Record[] result = null;
			if (_lookup != null) {
				result = _lookup.run();
			}
			return result;
		}
	}

}
