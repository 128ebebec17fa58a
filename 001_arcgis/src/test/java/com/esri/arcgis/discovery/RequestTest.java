/*
 * Tests that each request kind returns what its setter was given, that requests get distinct ids
 * and refuse a null target, and that the portal Args checks throw NullPointerException for null or
 * empty values.
 */
package com.esri.arcgis.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import com.esri.arcgis.portal.util.Args;

public class RequestTest {

	@Test
	public void requestsKeepWhatTheyAreBuiltWith() {
		RestRequest rest = new RestRequest(RequestTarget.SERVICE);
		// setRestRequest takes six values, and the test reads back only the capabilities and the
		// output format.
		rest.setRestRequest("query", "layers/0", "query", "{}", "json", null);
		assertEquals("query", rest.getCapabilities());
		assertEquals("json", rest.getOutputFormat());

		SoapRequest soap = new SoapRequest(RequestTarget.SERVICE);
		soap.setSoapRequest("<Envelope/>");
		assertEquals("<Envelope/>", soap.getSoapRequest());

		WebRequest web = new WebRequest(RequestTarget.EXTENSION);
		web.setWebRequest(HttpMethod.POST, "http://localhost/x", "f=json", "caps", "data");
		assertEquals(HttpMethod.POST, web.getHttpMethod());
		assertEquals(RequestTarget.EXTENSION, web.getRequestTarget());

		BinaryRequest binary = new BinaryRequest(RequestTarget.SERVICE);
		binary.setBinaryRequest(new byte[] { 1, 2 });
		assertArrayEquals(new byte[] { 1, 2 }, binary.getBinaryRequest());
		// Two requests built one after the other must not share an id.
		assertNotEquals(binary.getRequestID(), web.getRequestID());
	}

	@Test(expected = NullPointerException.class)
	public void aRequestNeedsATarget() {
		new WsdlRequest(null);
	}

	@Test
	public void argsRefuseNullAndEmpty() {
		Args.checkForNull("name", "value");
		Args.checkForNullAndEmpty("value");
		// Each check must throw NullPointerException. Returning normally fails the test, and any
		// other exception escapes and fails it as well.
		for (Runnable check : new Runnable[] {
				() -> Args.checkForNullAndEmpty(""),
				() -> Args.checkForNullAndEmpty("name", null),
				() -> Args.checkForNull("name", null),
				() -> Args.checkForNull("a", null, "c") }) {
			try {
				check.run();
				throw new AssertionError("not refused");
			} catch (NullPointerException expected) {
			}
		}
	}
}
