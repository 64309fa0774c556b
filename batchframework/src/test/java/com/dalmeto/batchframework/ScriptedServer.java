package com.dalmeto.batchframework;

import com.dalmeto.base.exception.DWLResponseException;
import com.dalmeto.base.requestHandler.beans.DWLServiceController;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.mdmserver.StandInContextFactory;
import standin.mdmserver.StandInServiceController;
import standin.mdmserver.StandInServiceControllerHome;

/**
 * A server for tests that fails as the request scripts it, then answers as the stand-in does: a
 * request holding {@code <Fail times="n">text</Fail>} fails its first n calls with that text
 * (XML-escaped in the request). Named by ServerConfiguration.context_factory=
 * com.dalmeto.batchframework.ScriptedServer$Factory.
 */
public class ScriptedServer extends StandInServiceController {

    private static final Pattern FAIL = Pattern.compile("<Fail times=\"(\\d+)\">(.*?)</Fail>");
    private static final Map<String, AtomicInteger> CALLS = new ConcurrentHashMap<String, AtomicInteger>();

    public Serializable processRequest(HashMap context, Serializable request) throws DWLResponseException {
        Matcher fail = FAIL.matcher(String.valueOf(request));
        if (fail.find()) {
            int call = CALLS.computeIfAbsent(String.valueOf(request), k -> new AtomicInteger()).incrementAndGet();
            if (call <= Integer.parseInt(fail.group(1))) {
                throw new DWLResponseException(fail.group(2).replace("&lt;", "<").replace("&gt;", ">") + " call " + call);
            }
        }
        return super.processRequest(context, request);
    }

    public static class Home extends StandInServiceControllerHome {
        public DWLServiceController create() {
            return new ScriptedServer();
        }
    }

    public static class Factory extends StandInContextFactory {
        protected Object home() {
            return new Home();
        }
    }
}
