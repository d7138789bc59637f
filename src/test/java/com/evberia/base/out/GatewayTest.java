/*
 * Exercises the outbound gateway helpers end to end. The test builds a signed request head, wraps
 * a bean in the platform's JSON envelope and posts it to a local HTTP server. That server copies
 * the head's identifiers into its reply and answers with a QUERY_RSP, which the test reads back
 * into a head and a bean. QueryReq and QueryRsp carry camelCase properties that travel as
 * upper-case underscore keys, as the SERIAL_NUMBER and PROVINCE_CODE assertions show.
 */
package com.evberia.base.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evberia.base.out.bo.UniBssAttached;
import com.evberia.base.out.bo.UniBssHead;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

public class GatewayTest {

    /**
     * Request bean; its two properties are expected on the wire as SERIAL_NUMBER and PROVINCE_CODE
     * under QUERY_REQ.
     */
    public static class QueryReq {
        private String serialNumber;
        private String provinceCode;

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public String getProvinceCode() {
            return provinceCode;
        }

        public void setProvinceCode(String provinceCode) {
            this.provinceCode = provinceCode;
        }
    }

    /**
     * Extends the request so the serial number and province code copied into the answer land in
     * the same properties, beside the added customer name.
     */
    public static class QueryRsp extends QueryReq {
        private String custName;

        public String getCustName() {
            return custName;
        }

        public void setCustName(String custName) {
            this.custName = custName;
        }
    }

    /** The capability platform, as far as the test needs it: answers a QUERY_REQ in the platform's format. */
    private static HttpServer platform() throws Exception {
        ObjectMapper om = new ObjectMapper();
        // Port 0 lets the system choose a free port, read back later through getAddress; backlog 0
        // takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/query", exchange -> {
            JsonNode request = om.readTree(exchange.getRequestBody());
            ObjectNode answer = om.createObjectNode();
            ObjectNode head = answer.putObject("UNI_BSS_HEAD");
            head.put("RESP_CODE", "00000");
            head.put("RESP_DESC", "Success");
            // path and asText yield an empty string rather than failing when a key is absent, so a
            // request missing these keys still gets a reply, with blank identifiers.
            head.put("APP_ID", request.path("UNI_BSS_HEAD").path("APP_ID").asText());
            head.put("TRANS_ID", request.path("UNI_BSS_HEAD").path("TRANS_ID").asText());
            JsonNode req = request.path("UNI_BSS_BODY").path("QUERY_REQ");
            ObjectNode rsp = answer.putObject("UNI_BSS_BODY").putObject("QUERY_RSP");
            rsp.put("SERIAL_NUMBER", req.path("SERIAL_NUMBER").asText());
            rsp.put("PROVINCE_CODE", req.path("PROVINCE_CODE").asText());
            // Derives the name from the serial number so the test can tell the answer was built
            // from the request it sent, e.g. "cust of 18600000001".
            rsp.put("CUST_NAME", "cust of " + req.path("SERIAL_NUMBER").asText());
            byte[] body = om.writeValueAsBytes(answer);
            // The exact body length is declared before writing, so the stream must be closed after
            // the write; try-with-resources does that.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void roundTripThroughThePlatform() throws Exception {
        // Pins getToken to a fixed result for fixed inputs, so any change to how the token is
        // computed fails here.
        assertEquals("e40ef3f632b80b7a73f5faddff4cc144",
                UniBssUtil.getToken("app1", "2018-01-01 00:00:00 000", "2018010100000000012345", "secret"));
        UniBssHead head = OutSendToAopUtil.getUniBssHead("app1", "secret");
        // The head's token must equal one recomputed from its own timestamp and transaction id
        // with the same secret.
        assertEquals(UniBssUtil.getToken("app1", head.getTimestamp(), head.getTransId(), "secret"), head.getToken());
        // Date, time and three-digit milliseconds, e.g. "2018-01-01 00:00:00 000".
        assertTrue(head.getTimestamp().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\d{3}"));

        QueryReq req = new QueryReq();
        req.setSerialNumber("18600000001");
        req.setProvinceCode("11");
        UniBssAttached attached = new UniBssAttached();
        attached.setMediaInfo("media");
        String json = OutSendToAopUtil.toUniBssStringOut(head, attached, req);
        JsonNode sent = new ObjectMapper().readTree(json);
        assertEquals("app1", sent.path("UNI_BSS_HEAD").path("APP_ID").asText());
        assertEquals(head.getTransId(), sent.path("UNI_BSS_HEAD").path("TRANS_ID").asText());
        assertEquals("media", sent.path("UNI_BSS_ATTACHED").path("MEDIA_INFO").asText());
        // The serialized body must hold exactly these two keys in this order; an extra or null
        // property would break the string match.
        assertEquals("{\"PROVINCE_CODE\":\"11\",\"SERIAL_NUMBER\":\"18600000001\"}",
                new ObjectMapper().writeValueAsString(sent.path("UNI_BSS_BODY").path("QUERY_REQ")));

        HttpServer server = platform();
        try {
            String answer = OutSendToAopUtil.requestToAOP(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/query", json);
            // toUniBssStringIn turns upper-case keys back into camelCase, so
            // UNI_BSS_BODY.QUERY_RSP.SERIAL_NUMBER reads as uniBssBody.queryRsp.serialNumber.
            assertTrue(OutSendToAopUtil.toUniBssStringIn(answer).contains("\"uniBssBody\":{\"queryRsp\":{\"serialNumber\""));
            UniBssHead answerHead = OutSendToAopUtil.getUniBssHead(answer);
            // The server copies TRANS_ID from the request, so equality here ties the reply to the
            // head that was sent.
            assertEquals(head.getTransId(), answerHead.getTransId());
            assertEquals("00000", answerHead.getRespCode());
            // getJavaBean is given the camelCase node name and binds that node to QueryRsp.
            QueryRsp rsp = OutSendToAopUtil.getJavaBean("queryRsp", answer, QueryRsp.class);
            assertEquals("18600000001", rsp.getSerialNumber());
            assertEquals("11", rsp.getProvinceCode());
            assertEquals("cust of 18600000001", rsp.getCustName());
        } finally {
            // Zero delay, so the test does not wait on open exchanges.
            server.stop(0);
        }
    }
}
