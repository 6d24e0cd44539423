// Replacement for the info-push server, which can't be had: answers the POST of
// Global.URL_CHECK_INFOPUSH by looking the form's phoneNo up in registrations.txt beside this file
// (a number and its registration time yyyy-MM-dd HH:mm:ss a line).
package infopush;

import app.mip.directdb.utils.Global;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class InfoPushServer {

    public static HttpServer start ( ) throws IOException {
        Map<String, String> registered = new HashMap<> ( );
        for ( String line : Files.readAllLines ( Paths.get ( "stubs/infopush/registrations.txt" ) ) ) {
            String[] fields = line.trim ( ).split ( "\\s+" , 2 );
            if ( fields.length == 2 ) { registered.put ( fields[ 0 ] , fields[ 1 ] ); }
        }
        URI address = URI.create ( Global.URL_ROOT + Global.URL_CHECK_INFOPUSH );
        HttpServer server = HttpServer.create ( new InetSocketAddress ( address.getHost ( ) , address.getPort ( ) ) , 0 );
        server.createContext ( address.getPath ( ) , exchange -> {
            String phoneNo = "";
            for ( String pair : new String ( exchange.getRequestBody ( ).readAllBytes ( ) , StandardCharsets.UTF_8 ).split ( "&" ) ) {
                String[] keyValue = pair.split ( "=" , 2 );
                if ( keyValue.length == 2 && keyValue[ 0 ].equals ( "phoneNo" ) ) { phoneNo = URLDecoder.decode ( keyValue[ 1 ] , StandardCharsets.UTF_8 ); }
            }
            String registTime = registered.get ( phoneNo );
            String data = registTime == null ? "" : "{\"phoneNo\":" + JSONObject.quote ( phoneNo ) + ",\"registTime\":" + JSONObject.quote ( registTime ) + "}";
            byte[] reply = ( "{\"code\":\"" + ( registTime == null ? "404" : "200" ) + "\",\"data\":[" + data + "]}" ).getBytes ( StandardCharsets.UTF_8 );
            exchange.sendResponseHeaders ( 200 , reply.length );
            exchange.getResponseBody ( ).write ( reply );
            exchange.close ( );
        } );
        server.start ( );
        return server;
    }
}
