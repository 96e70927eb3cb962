/*
 * Fixed broker host and port, plus the TPNS base URL that every request starts from.
 */
package com.tutk.agza;

class AgzaConfig {
	final static String AGZA_HOST = "broker.example";
	final static int AGZA_PORT = 1883;
	
	
	final static String TPNS_URI ="https://relay.example:7380/tpns";
}
