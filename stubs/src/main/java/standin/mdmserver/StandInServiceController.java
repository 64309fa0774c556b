/*
 * Stand-in for the MDM server (not the real one): its request handler. A request is read as XML
 * from its first '<'. When it is well formed and names its transaction (a TCRMTxType or
 * DWLTxType element) the answer is
 * <Root><TxResponse><Tag>type</Tag><TxResult><ResultCode>SUCCESS</ResultCode></TxResult></TxResponse></Root>,
 * Root being the request's root element and Tag its transaction element. Otherwise a
 * DWLResponseException is thrown whose text is that answer with ResultCode FATAL and the reason.
 * Answers hold no commas, since the batch writes comma separated files.
 */
package standin.mdmserver;

import com.dalmeto.base.exception.DWLResponseException;
import com.dalmeto.base.requestHandler.beans.DWLServiceController;

import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class StandInServiceController implements DWLServiceController {

    /** The root of an answer to a request that has none. */
    public static final String DEFAULT_ROOT = "TCRMService";

    private static final String[] TRANSACTION_TAGS = {"TCRMTxType", "DWLTxType"};

    public Serializable processRequest(HashMap context, Serializable request) throws DWLResponseException {
        return answer(String.valueOf(request));
    }

    public String processRequest(String requestType, String responseType, String request) throws DWLResponseException {
        return answer(request);
    }

    public String processRequest(String request) throws DWLResponseException {
        return answer(request);
    }

    /** Answers a request that names its transaction, and throws for any other. */
    protected String answer(String request) throws DWLResponseException {
        int start = request.indexOf('<');
        if (start < 0) {
            throw new DWLResponseException(result(DEFAULT_ROOT, null, null, "FATAL", "the request holds no XML"));
        }
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) {
                }

                public void error(SAXParseException e) throws SAXParseException {
                    throw e;
                }

                public void fatalError(SAXParseException e) throws SAXParseException {
                    throw e;
                }
            });
            root = builder.parse(new InputSource(new StringReader(request.substring(start)))).getDocumentElement();
        } catch (Exception e) {
            throw new DWLResponseException(result(DEFAULT_ROOT, null, null, "FATAL",
                    "the request is not well formed XML: " + e.getMessage()));
        }
        for (String tag : TRANSACTION_TAGS) {
            Node transaction = root.getElementsByTagName(tag).item(0);
            if (transaction != null && transaction.getTextContent().trim().length() > 0) {
                return result(root.getTagName(), tag, transaction.getTextContent().trim(), "SUCCESS", null);
            }
        }
        throw new DWLResponseException(result(root.getTagName(), null, null, "FATAL",
                "the request names no transaction (TCRMTxType or DWLTxType)"));
    }

    /** The answer XML; a null tag or reason is left out. */
    protected static String result(String root, String tag, String type, String resultCode, String reason) {
        StringBuilder xml = new StringBuilder("<").append(root).append("><TxResponse>");
        if (tag != null) {
            xml.append('<').append(tag).append('>').append(text(type)).append("</").append(tag).append('>');
        }
        xml.append("<TxResult><ResultCode>").append(resultCode).append("</ResultCode>");
        if (reason != null) {
            xml.append("<ErrorMessage>").append(text(reason)).append("</ErrorMessage>");
        }
        return xml.append("</TxResult></TxResponse></").append(root).append('>').toString();
    }

    private static String text(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace(',', ';')
                .replaceAll("\\s+", " ");
    }

    public EJBHome getEJBHome() {
        return new StandInServiceControllerHome();
    }

    public Object getPrimaryKey() {
        throw new UnsupportedOperationException();
    }

    public void remove() throws RemoveException {
        throw new RemoveException("not supported");
    }

    public Handle getHandle() {
        throw new UnsupportedOperationException();
    }

    public boolean isIdentical(EJBObject other) {
        return other == this;
    }
}
