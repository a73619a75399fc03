/*
 * Turns a decoded repeater_bundle map into Item records and pushes them into Burp. items() reads
 * the "requests" array in order, giving each entry its 1-based position and the array length.
 * load() walks that list, opening a Repeater tab for each usable item and filing an annotated
 * request/response pair in the Organizer. The two steps are separate so a caller can list every
 * item even when load() skips or fails some.
 */
package com.garroza.dast;

import burp.api.montoya.MontoyaApi;
import burp.api.montoya.core.Annotations;
import burp.api.montoya.core.ByteArray;
import burp.api.montoya.http.HttpService;
import burp.api.montoya.http.message.HttpRequestResponse;
import burp.api.montoya.http.message.requests.HttpRequest;
import burp.api.montoya.http.message.responses.HttpResponse;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** Turns a repeater_bundle payload into Repeater tabs + Organizer entries. */
final class BundleLoader {

    private BundleLoader() {
    }

    /**
     * One captured step of a bundle. Missing keys fall back to defaults (method GET, port 443, TLS
     * on, empty strings), so an entry with no host or request still builds and is then skipped by
     * load().
     */
    static final class Item {
        final int order;
        final int total;
        final String step;
        final String note;
        final String method;
        final String url;
        final String host;
        final int port;
        final boolean tls;
        final String status;
        final boolean truncated;
        final byte[] request;
        final byte[] response;

        Item(int order, int total, Map<String, Object> r) {
            this.order = order;
            this.total = total;
            this.step = Json.str(r, "step", "");
            this.note = Json.str(r, "note", "");
            this.method = Json.str(r, "method", "GET");
            this.url = Json.str(r, "url", "");
            this.host = Json.str(r, "host", "");
            this.port = Json.integer(r, "port", 443);
            this.tls = Json.bool(r, "tls", true);
            Object st = r.get("status");
            // A numeric status is reduced to its int value, so 200.0 shows as "200". Any other
            // value keeps its string form, and a missing one becomes "".
            this.status = st == null ? "" : String.valueOf(st instanceof Number
                    ? ((Number) st).intValue() : st);
            this.truncated = Json.bool(r, "truncated", false);
            this.request = decode(Json.str(r, "request_b64", ""));
            this.response = decode(Json.str(r, "response_b64", ""));
        }

        /**
         * Builds names such as "DAST#42 2/5 login", leaving out the step and its leading space
         * when the step is empty. Names over 60 characters are cut to 59 plus an ellipsis, so the
         * result is at most 60.
         */
        String tabName(int findingId) {
            String s = step != null && !step.isEmpty() ? " " + step : "";
            String name = "DAST#" + findingId + " " + order + "/" + total + s;
            return name.length() > 60 ? name.substring(0, 59) + "\u2026" : name;
        }

        /**
         * Null, empty or malformed base64 all give an empty array instead of an exception, and
         * load() treats an empty array as nothing captured.
         */
        private static byte[] decode(String b64) {
            if (b64 == null || b64.isEmpty()) return new byte[0];
            try {
                return Base64.getDecoder().decode(b64);
            } catch (IllegalArgumentException e) {
                return new byte[0];
            }
        }
    }

    /**
     * Order runs from 1 to n and total is n for every item, so three entries become 1/3, 2/3 and
     * 3/3.
     */
    static List<Item> items(Map<String, Object> bundle) {
        List<Object> reqs = Json.array(bundle.get("requests"));
        List<Item> out = new ArrayList<>();
        int n = reqs.size();
        for (int k = 0; k < n; k++) {
            out.add(new Item(k + 1, n, Json.object(reqs.get(k))));
        }
        return out;
    }

    /**
     * Opens every item with a request and host as a Repeater tab and stores
     * each captured request/response pair in the Organizer. Organizer
     * failures are logged per item; returns the number of Repeater tabs opened.
     */
    static int load(MontoyaApi api, Map<String, Object> bundle, List<Item> items) {
        int findingId = Json.integer(bundle, "finding_id", 0);
        String title = Json.str(bundle, "title", "");
        boolean curated = Json.bool(bundle, "curated", false);
        int loaded = 0;
        for (Item it : items) {
            // Items without request bytes or a host are skipped and not counted, so the return
            // value can be lower than items.size().
            if (it.request.length == 0 || it.host.isEmpty()) continue;
            HttpService service = HttpService.httpService(it.host, it.port, it.tls);
            HttpRequest req = HttpRequest.httpRequest(service, ByteArray.byteArray(it.request));
            api.repeater().sendToRepeater(req, it.tabName(findingId));
            // The count rises as soon as the tab is sent, before the Organizer step, so an
            // Organizer failure does not lower it. An exception from sendToRepeater is not caught
            // here and ends the whole load.
            loaded++;
            try {
                HttpResponse resp = it.response.length > 0
                        ? HttpResponse.httpResponse(ByteArray.byteArray(it.response)) : null;
                StringBuilder note = new StringBuilder();
                note.append("DAST finding #").append(findingId);
                if (!title.isEmpty()) note.append(" \u2014 ").append(title);
                note.append('\n').append("Step ").append(it.order).append('/').append(it.total);
                if (!it.step.isEmpty()) note.append(": ").append(it.step);
                if (!curated) {
                    note.append(" (unfiltered capture: the verifier recorded no replay markers)");
                }
                if (!it.note.isEmpty()) note.append('\n').append(it.note);
                if (it.truncated) note.append("\n[body truncated in the capture]");
                // When no response bytes were captured, resp is null and the entry stores the
                // request alone.
                HttpRequestResponse rr = HttpRequestResponse.httpRequestResponse(req, resp,
                        Annotations.annotations(note.toString()));
                api.organizer().sendToOrganizer(rr);
            } catch (RuntimeException e) {
                api.logging().logToError("DAST: Organizer entry failed for " + it.url, e);
            }
        }
        return loaded;
    }
}
