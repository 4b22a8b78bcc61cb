package com.hikvision.bigdata.aksk.constants;

public class CommonConstants {

    /**
     * Connect and read timeout in milliseconds.
     */
    public static final int DEFAULT_TIMEOUT = 10000;

}
