/*
 * Stand-in for a LEC translation server: no translation engine is rebuilt. A small HTTP server
 * that answers the SOAP POSTs of LECTranslator. A translation is the source text with its target
 * language in brackets in front ("[fr] hello"), for two of its own languages only; anything else
 * gets a SOAP fault with HTTP status 500.
 *
 * Usage: java -cp target/classes standin.LecServer PORT "LANGUAGES" "TECHNICAL DICTIONARIES" "USER DICTIONARIES"
 * (each list separated by spaces or commas), e.g. 18080 "en fr de es" "HTEn HTFr" "UserDict".
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LecServer implements HttpHandler {
    private static final String ENVELOPE = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>";
    private static final String ENVELOPE_END = "</SOAP:Body></SOAP:Envelope>";

    private final List languages;
    private final List technicalDictionaries;
    private final List userDictionaries;

    public LecServer(String languages, String technicalDictionaries, String userDictionaries) {
        this.languages = split(languages);
        this.technicalDictionaries = split(technicalDictionaries);
        this.userDictionaries = split(userDictionaries);
    }

    private static List split(String list) {
        return list.trim().length() == 0 ? Arrays.asList() : Arrays.asList(list.trim().split("[\\s,]+"));
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("Usage: standin.LecServer PORT LANGUAGES TECHNICAL_DICTIONARIES USER_DICTIONARIES");
            System.exit(2);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new LecServer(args[1], args[2], args[3]));
        server.start();
        System.out.println("LEC stand-in listening on port " + args[0]);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String command = path.substring(path.lastIndexOf('/') + 1);
        byte[] request = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String response;
        try {
            response = answer(command, request);
        } catch (Exception e) {
            status = 500;
            response = ENVELOPE + "<SOAP:Fault><faultcode>SOAP:Server</faultcode><faultstring>"
                    + escape(e.getMessage()) + "</faultstring></SOAP:Fault>" + ENVELOPE_END;
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + response).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String answer(String command, byte[] request) throws Exception {
        if (command.equals("GetInstalledLanguagePairs")) {
            StringBuffer sb = new StringBuffer(ENVELOPE);
            for (int i = 0; i < languages.size(); i++) {
                for (int j = 0; j < languages.size(); j++) {
                    if (i != j) {
                        sb.append("<LanguagePair from=\"").append(escape((String) languages.get(i)))
                          .append("\" to=\"").append(escape((String) languages.get(j))).append("\"/>");
                    }
                }
            }
            return sb.append(ENVELOPE_END).toString();
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(request));
        String from = text(doc, "t:sourceLang");
        String to = text(doc, "t:targetLang");
        if (!languages.contains(from) || !languages.contains(to)) {
            throw new Exception("Language pair not installed: " + from + " to " + to);
        }
        if (command.equals("Translation")) {
            return ENVELOPE + "<TranslateResponse><return>" + escape("[" + to + "] " + text(doc, "sourceText"))
                    + "</return></TranslateResponse>" + ENVELOPE_END;
        } else if (command.equals("GetEngineFeatures")) {
            StringBuffer features = new StringBuffer();
            for (int i = 0; i < technicalDictionaries.size(); i++) {
                features.append("<TechnicalDictionaryName>").append(escape((String) technicalDictionaries.get(i)))
                        .append("</TechnicalDictionaryName>");
            }
            for (int i = 0; i < userDictionaries.size(); i++) {
                features.append("<UserDictionary>").append(escape((String) userDictionaries.get(i)))
                        .append("</UserDictionary>");
            }
            return ENVELOPE + "<Features>" + escape(features.toString()) + "</Features>" + ENVELOPE_END;
        }
        throw new Exception("Unknown command: " + command);
    }

    private static String text(Document doc, String tag) throws Exception {
        NodeList nodes = doc.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            throw new Exception("Missing " + tag);
        }
        return nodes.item(0).getTextContent();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
