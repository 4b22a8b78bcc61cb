package com.hikvision.bigdata.aksk.config;

/**
 * Gateway address and credentials used by the AgentHttpUtil calls that take none of their own.
 * Read at call time and set by the caller; server is the base URL with scheme, host and port.
 */
public class AgentConfig {

    public static String server;

    public static String appKey;

    public static String appSecret;

}
