package com.taobao.hsf.standalone;

/**
 * Stand-in for the HSF service container's standalone starter (a whole host, not rebuilt here).
 * It starts no container: it only lets the test bases that call it run.
 */
public final class HSFEasyStarter {

    private HSFEasyStarter() {
    }

    public static void startFromPath(String path) {
        // no container to start here
    }
}
