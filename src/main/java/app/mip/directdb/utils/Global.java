package app.mip.directdb.utils;

/**
 * Server addresses. URL_ROOT points at this machine, where the info-push server from stubs/
 * listens.
 */
public class Global {

    public static final String URL_ROOT = "http://127.0.0.1:18080/";
    public static final String URL_CHECK_INFOPUSH = "infopush/check";
}
