/*
 * Servlet filter that, for each HTTP request, builds a per-thread map of server info, a session
 * tracker id and a snapshot of request data, exposes it through getStore while the request runs,
 * and sets a long-lived tracker cookie. When the request carries a non-empty follow cookie, it
 * sends a request event to Garbevo.track before the chain runs and a response event with the
 * status afterwards. URLs, the referrer and header values are rebuilt with their query parameters
 * passed through a Utils helper along with the global Garbevo configuration. Garbevo is configured
 * from init parameters or the constructor, and shut down in destroy.
 */
package io.garbevo.web;

import io.garbevo.Config;
import io.garbevo.Garbevo;
import io.garbevo.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GarbevoFilter implements Filter {

    /**
     * Holds the current request's map only between STORE.set and STORE.remove in doFilter; on any
     * other thread, or outside a request, getStore returns null.
     */
    private static final ThreadLocal<Map> STORE = new ThreadLocal<>();
    private static final String TRACKER_NAME = "_garbevo_stid";
    private static final String FOLLOW = "_garbevo_f";
    /**
     * Ten 365-day years in seconds: 60*60*24*365*10 = 315,360,000, well inside int range.
     */
    private static final int COOKIE_MAX_AGE = 60 * 60 * 24 * 365 * 10;

    public static Map getStore() {
        return STORE.get();
    }

    public GarbevoFilter() {}

    public GarbevoFilter(Config config) {
        Garbevo.configure(config);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String apiKey = filterConfig.getInitParameter("apiKey");
        String spaceName = filterConfig.getInitParameter("spaceName");
        String environmentName = filterConfig.getInitParameter("environmentName");

        // Without an apiKey init parameter Garbevo is left as it was already configured, for
        // instance by the Config constructor.
        if (apiKey != null) {
            Config config = Config.builder(apiKey, spaceName, environmentName).build();
            Garbevo.configure(config);
        }
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        Map<String, Object> store = new HashMap<>();
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        // Set before any tracking, so code further down the chain on this thread can read the same
        // map through getStore.
        STORE.set(store);

        store.put("server_software", request.getServletContext().getServerInfo());
        store.put("session_tracker_id", storeTrackerId(request));
        store.put("request", requestData(request));
        // Added before chain.doFilter, since a servlet response cannot take new headers once the
        // handler has committed it; each response reissues the cookie, which restarts its max age.
        writeCookie(response, store);
        sendTrackRequest(request, store);

        chain.doFilter(req, res);

        // Runs after the chain, so response.getStatus reflects the status the handler set.
        sendTrackResponse(request, response, store);

        STORE.remove();
    }

    @Override
    public void destroy() {
        // Garbevo is static and shared, so this shuts it down for every user of that state, not
        // just this filter.
        Garbevo.shutdown();
    }

    private String storeTrackerId(HttpServletRequest request) {
        String session_tracker_id = getCookieValue(request, TRACKER_NAME);
        // A missing or empty cookie yields a fresh random UUID, which writeCookie sends back so
        // later requests reuse it.
        if (session_tracker_id == null || session_tracker_id.isEmpty()) {
            session_tracker_id = UUID.randomUUID().toString();
        }
        return session_tracker_id;
    }

    private void writeCookie(HttpServletResponse response, Map<String, Object> store) {

        Cookie cookie = new Cookie(TRACKER_NAME, store.get("session_tracker_id").toString());

        // With no domain configured, the browser scopes the cookie to the host that set it.
        String domain = Garbevo.getConfiguration().domain();
        if (domain != null) {
            cookie.setDomain(domain);
        }

        // Left readable by page scripts; path / makes the browser send it for every path on the
        // site.
        cookie.setHttpOnly(false);
        cookie.setMaxAge(COOKIE_MAX_AGE);
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    public Map<String, Object> requestData(HttpServletRequest request) {
        Map<String, Object> data = new HashMap<String, Object>();

        data.put("url", obfuscateUrl(getFullUrl(request)));
        data.put("ssl", isHttpsRequest(request));
        data.put("host", request.getServerName());
        data.put("port", request.getServerPort());
        data.put("path", request.getRequestURI());
        data.put("referrer", obfuscateUrl(request.getHeader("Referer")));
        data.put("method", request.getMethod());
        data.put("xhr", "XMLHttpRequest".equals(request.getHeader("X-Requested-With")));
        data.put("user_agent", request.getHeader("User-Agent"));
        data.put("ip", request.getRemoteAddr());
        data.put("headers", getHeaders(request));

        // Only POST goes to post_params; GET, PUT and every other method land in get_params, both
        // built from the same getParameterMap.
        if (request.getMethod().equals("POST")) {
            data.put("post_params", getParams(request));
        } else {
            data.put("get_params", getParams(request));
        }

        return data;
    }

    private Map<String, String> getHeaders(HttpServletRequest request) {
        Map<String, String> headers = new HashMap<>();
        String[] skipHeaders = {"cookie"};
        String headerName;

        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            headerName = headerNames.nextElement();
            // Compared in lower case, so Cookie or COOKIE is skipped too; getHeader returns only
            // the first value of a repeated header.
            if (Arrays.asList(skipHeaders).contains(headerName.toLowerCase(Locale.ROOT))) {
                continue;
            }

            headers.put(headerName, obfuscateUrl(request.getHeader(headerName)));
        }

        return headers;
    }

    private Map<String,List<String>> getParams(HttpServletRequest request) {
        Map<String,List<String>> params = new HashMap<>();
        Map<String, String[]> parameterMap = request.getParameterMap();

        for(Map.Entry<String, String[]> param : parameterMap.entrySet()) {
            // Names whose value array is null or empty are left out of the result.
            if (param.getValue() != null && param.getValue().length > 0) {
                params.put(param.getKey(), Arrays.asList(param.getValue()));
            }
        }

        return params;
    }

    public boolean isHttpsRequest(HttpServletRequest request) {
        // Proxy headers are checked first with exact, case-sensitive matches, so
        // X-Forwarded-Proto: HTTPS falls through to the connection's own scheme.
        if ("on".equals(request.getHeader("X-Forwarded-Ssl"))) {
            return true;
        }
        if ("https".equals(request.getHeader("X-Forwarded-Proto"))) {
            return true;
        }
        return "https".equals(request.getScheme());
    }

    public String getFullUrl(HttpServletRequest request) {
        final StringBuilder requestUrl = new StringBuilder(request.getRequestURL().toString());

        final String queryString = request.getQueryString();
        if (queryString == null) {
            return requestUrl.toString();
        } else {
            // getRequestURL excludes the query string, so it is appended here after a ?.
            return requestUrl.append('?').append(queryString).toString();
        }
    }

    // Rebuilds the URL with its query parameters obfuscated; values that are not URLs are returned unchanged.
    private String obfuscateUrl(String url) {
        try {
            URL uri = new URL(url);

            Map<String, Object> params = Utils.obfuscatePayload(getQueryMap(uri.getQuery()), Garbevo.getConfiguration());
            StringBuilder sb = new StringBuilder();

            if (params.size() > 0) {

                Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator();
                while (iter.hasNext()) {
                    // The first pair gets ? and later ones &; their order follows HashMap
                    // iteration, not the original query.
                    if (sb.length() == 0) {
                        sb.append("?");
                    } else {
                        sb.append('&');
                    }

                    Map.Entry<String, Object> entry = iter.next();
                    sb.append(entry.getKey()).append("=").append(entry.getValue());
                }
            }

            return uri.getProtocol() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + uri.getPath() + sb.toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    private Map<String, Object> getQueryMap(String query) {
        Map<String, Object> map = new HashMap<>();

        if (query == null || query.length() == 0) {
            return map;
        }

        String[] params = query.split("&");
        for (String param : params) {
            // Example: a=1&b&c=2=3 yields a→1 and c→2, while b has no = and is skipped; a repeated
            // name keeps its last value.
            String[] p = param.split("=");
            String name = p[0];
            if (p.length > 1) {
                map.put(name, p[1]);
            }
        }

        return map;
    }

    private void sendTrackRequest(HttpServletRequest request, Map<String, Object> store) {

        String auto_id = getCookieValue(request, FOLLOW);

        if (auto_id == null || auto_id.isEmpty()) {
            return;
        }

        // Saved so that sendTrackResponse, after the chain, sends a response event only when this
        // request event was sent.
        store.put("auto_id", auto_id);

        Map<String, Object> payload = new HashMap<>();
        payload.put("sub_type", "request");
        payload.put("url_path", request.getRequestURI());

        Garbevo.track(null, payload);
    }

    private void sendTrackResponse(HttpServletRequest request, HttpServletResponse response, Map<String, Object> store) {

        Object auto_id = store.get("auto_id");

        if (auto_id == null || auto_id == "") {
            return;
        }

        Map<String, Object> properties = new HashMap<>();
        properties.put("status", response.getStatus());

        Map<String, Object> payload = new HashMap<>();
        payload.put("sub_type", "response");
        payload.put("url_path", request.getRequestURI());
        payload.put("properties", properties);

        Garbevo.track(null, payload);
    }

    private String getCookieValue(HttpServletRequest request, String name) {
        String value = null;
        if (request.getCookies() != null)
        {
            for (Cookie cookie : request.getCookies())
            {
                // There is no break, so when the same name appears more than once the last cookie
                // wins.
                if (name.equals(cookie.getName())) 
                    value = cookie.getValue();
            }
        }

        return value;
    }
}
